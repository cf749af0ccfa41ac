/*
 * Holds a mocked service name and device group read from the JSON keys serviceName and
 * deviceGroup. Each has-method treats null or empty as unset, and dump logs only the values that
 * are set.
 */
package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;
import com.valsaro.vvm.application.VVMLog;

public class TmobileIdConfig {

    private static final String TAG = "TmobileIdConfig";

    @SerializedName("serviceName")
    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public boolean hasServiceName() {
        return (serviceName != null && !serviceName.isEmpty());
    }

    @SerializedName("deviceGroup")
    private String deviceGroup;

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public boolean hasDeviceGroup() {
        return (deviceGroup != null && !deviceGroup.isEmpty());
    }

    public void dump() {
        VVMLog.d(TAG, "Following TmobileIdConfig data will be overridden by mock data:");
        if (hasServiceName()) VVMLog.d(TAG, "- service name: " + serviceName);
        if (hasDeviceGroup()) VVMLog.d(TAG, "- device group: " + deviceGroup);
    }
}
