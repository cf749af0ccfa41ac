/*
 * Holds the mocked WSG address and mocked responses for profile, sync, greeting upload and device
 * config, each read from its own JSON key. A response counts as mocked only when its object is
 * present and carries a code; the loader later fills in bodies for the profile and device-config
 * responses through the setMocked methods.
 */
package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;
import com.valsaro.vvm.application.VVMLog;

import java.net.HttpURLConnection;

public class WsgConfig {
    private static final String TAG = "WsgConfig";

    @SerializedName("wsgAddr")
    private String address;

    @SerializedName("profile")
    private WsgResponse profileResponse;

    @SerializedName("sync")
    private WsgResponse syncConfig;

    @SerializedName("greetingUpload")
    private WsgResponse greetingUpload;

    @SerializedName("deviceConfig")
    private WsgResponse deviceConfig;


    public WsgResponse getSyncConfig() {
        return syncConfig;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean hasAddress() {
        return (address != null && !address.isEmpty());
    }

    public boolean hasGreetingUpload(){
        boolean hasGreetingUpload = (greetingUpload != null && greetingUpload.getCode() != null);
        return hasGreetingUpload;
    }

    public WsgResponse getGreetingUpload(){
        return greetingUpload;
    }

    public boolean hasProfileResponse() {
        // A profile entry present in the JSON but lacking a code is treated as not mocked.
        return profileResponse == null ? false : (profileResponse.getCode() != null);
    }

    public boolean hasSyncResponse() {
        return (syncConfig != null && syncConfig.getCode() != null);
    }


    public boolean hasDeviceConfigResponse() {
        return deviceConfig == null ? false : (deviceConfig.getCode() != null);
    }

    public boolean hasValidDeviceConfigResponse(){
        // The short-circuit check keeps a null code from being compared; a code equal to HTTP_OK
        // (200) yields true, while 404 or no entry yields false.
        return hasDeviceConfigResponse() && getDeviceConfigResponse().getCode() == HttpURLConnection.HTTP_OK;
    }

    public WsgResponse getDeviceConfigResponse() {
        return deviceConfig;
    }

    public void setMockedVVMServiceDeviceConfigResponse(String body) {
        // With no device-config entry in the mock file there is nothing to attach the body to, so
        // it is dropped.
        if (deviceConfig == null) return;
        deviceConfig.setBody(body);
    }

    public WsgResponse getWsgProfileResponse() {
        return profileResponse;
    }

    public void setMockedVVMServiceProfileResponse(String body) {
        if (profileResponse == null) return;
        profileResponse.setBody(body);
    }

    public void setDeviceConfig(WsgResponse deviceConfig){
        this.deviceConfig = deviceConfig;
    }

    public void dump() {
        VVMLog.d(TAG, "Following WsgConfig data will be overridden by mock data:");
        if (hasAddress()) VVMLog.d(TAG, "- wsg address: " + address);
    }
}
