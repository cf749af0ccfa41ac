/*
 * Holds a mocked host address read from the JSON key hostAddr; hasAddress treats null and empty as
 * unset, and dump logs the address only when it is set.
 */
package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;
import com.valsaro.vvm.application.VVMLog;

public class MyAccountConfig {

    private static final String TAG = "MyAccountConfig";

    @SerializedName("hostAddr")
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean hasAddress() {
        return (address != null && !address.isEmpty());
    }

    public void dump() {
        VVMLog.d(TAG, "Following MyAccountConfig data will be overridden by mock data:");
        if (hasAddress()) VVMLog.d(TAG, "- host address: " + address);
    }
}
