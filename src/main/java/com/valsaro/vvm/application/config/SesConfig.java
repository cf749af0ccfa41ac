/*
 * Carries mock SES values: a per-MSISDN map of SIT strings, an expiration time, a GCM refresh
 * value and an address, with has-methods reporting which ones the mock file supplied.
 */
package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;
import com.valsaro.vvm.application.VVMLog;

import java.util.HashMap;
import java.util.Map;

public class SesConfig {

    private static final String TAG = "SesConfig";

    /**
     * Starts empty and, having no SerializedName, maps to the JSON key sitMap; setSitMap may
     * replace it with null, which getSitByMsisdn guards against.
     */
    private Map<String, String> sitMap = new HashMap<>();

    @SerializedName("sitExpirationTime")
    private long sitExpirationTime;

    @SerializedName("gcmRefresh")
    private int gcmRefresh;

    @SerializedName("sesAddr")
    private String address;

    public int getGcmRefresh() {
        return gcmRefresh;
    }

    public boolean hasGcmRefresh() {
        // Zero, the default when the JSON omits gcmRefresh, counts as not mocked;
        // hasSitExpirationTime uses the same rule.
        return gcmRefresh != 0;
    }

    public String getSitByMsisdn(String MSISDN) {
        if (sitMap != null && sitMap.containsKey(MSISDN)) {
            return sitMap.get(MSISDN);
        } else {
            return null;
        }
    }

    public void setSitMap(Map<String, String> sitMap) {
        this.sitMap = sitMap;
    }

    public boolean hasAddress() {
        return (address != null && !address.isEmpty());
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean hasSitExpirationTime() {
        return (sitExpirationTime != 0);
    }

    public long getSitExpirationTime() {
        return sitExpirationTime;
    }

    public void dump() {
        VVMLog.d(TAG, "Following SesConfig data will be overridden by mock data:");
        if (!sitMap.isEmpty()) VVMLog.d(TAG, "- sit map: " + sitMap.toString());
        if (address != null) VVMLog.d(TAG, "- address: " + address);
    }
}
