/*
 * Holds mocked subscriber and client values (MSISDN, IMEI, GID, client version, package, a VM2T
 * flag and an SMS destination address) that override real ones. Has-methods tell callers which
 * fields the mock supplied, getters return them, and dump logs the supplied ones.
 */
package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;
import com.valsaro.vvm.application.VVMLog;

public class UserConfig {

    private static final String TAG = "UserConfig";

    private String msisdn;

    /**
     * Read from the JSON key IMEI; the other fields use their own names as keys.
     */
    @SerializedName("IMEI")
    private String imei;

    private String gid;

    private String clientVersion;

    private String pack;

    /**
     * Boxed so a value missing from the JSON stays null, which hasVM2T and getVM2T report as not
     * mocked, distinct from an explicit false.
     */
    private Boolean vm2t;

    private String smsDestAddress;

    public boolean hasMsisdn() {
        return (msisdn != null && !msisdn.isEmpty());
    }

    /**
     * Unlike hasMsisdn, this and hasGid accept an empty string, so an empty pack counts as
     * supplied while getPack still returns null for it.
     */
    public boolean hasPackage() {
        return (pack != null);
    }

    public boolean hasGid() {
        return (gid != null);
    }

    public boolean hasImei() {
        return (imei != null && !imei.isEmpty());
    }

    public boolean hasClientVersion() {
        return (clientVersion != null && !clientVersion.isEmpty());
    }

    public boolean hasVM2T() {
        return (vm2t != null);
    }

    public boolean hasSmsDestAddress() {
        return (smsDestAddress != null && !smsDestAddress.isEmpty());
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getGid() {
        return getValue(gid);
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getPack() {
        return getValue(pack);
    }

    public void setPack(String pack) {
        this.pack = pack;
    }

    public Boolean getVM2T() {
        return vm2t != null ?  (boolean) vm2t: null;
    }

    public void setVM2T(Boolean vm2t) {
        this.vm2t = vm2t;
    }

    public void setSmsDestAddress(String smsAddress) {
        smsDestAddress = smsAddress;
    }

    public String getSmsDestAddress() {
        return smsDestAddress;
    }

    /**
     * Maps an empty string to null and returns anything else unchanged; for example "" gives null
     * and "abc" gives "abc".
     */
    protected String getValue(String value) {
        return value != null && value.isEmpty() ? null: value;
    }

    public void dump() {
        VVMLog.d(TAG, "Following UserConfig data will be overridden by mock data:");
        if (hasMsisdn()) VVMLog.d(TAG, "- msisdn: " + msisdn);
        if (hasGid()) VVMLog.d(TAG, "- gid: " + gid);
        if (hasClientVersion()) VVMLog.d(TAG, "- client version: " + clientVersion);
        if (hasImei()) VVMLog.d(TAG, "- imei: " + imei);
        if (hasPackage()) VVMLog.d(TAG, "- pack: " + pack);
        if (hasVM2T()) VVMLog.d(TAG, "- vmt2: " + vm2t);
        if (hasSmsDestAddress()) VVMLog.d(TAG, "- smsDestAddress: " + smsDestAddress);
    }
}
