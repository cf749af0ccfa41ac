/*
 * Immutable result of a Manage Connectivity request. The device configuration is kept as the
 * Base64 text received and is not decoded here.
 */
package com.valsaro.tmoid.helperlib.sit;

/**
 * Result of a Manage Connectivity request: the server's response code and the device
 * configuration it sent (Base64 text, may be null or empty).
 */
public class ManageConnectivityResponse {

    private final int responseCode;
    private final String deviceConfig;

    public ManageConnectivityResponse(int responseCode, String deviceConfig) {
        this.responseCode = responseCode;
        this.deviceConfig = deviceConfig;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDeviceConfig() {
        return deviceConfig;
    }
}
