/*
 * Gson-mapped environment settings: an API level, two device type codes and an IMAP address, each
 * null when its JSON key is absent.
 */
package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;

public class EnvironmentConfig {
    @SerializedName("api_level")
    private Integer apiLevel;
    @SerializedName("device_type_pvm")
    private Integer deviceTypePvm;
    @SerializedName("device_type_vvm")
    private Integer deviceTypeVvm;
    /**
     * Unlike the snake_case keys above, this key is camelCase and matches the field name.
     */
    @SerializedName("vmasImapAddr")
    private String vmasImapAddr;

    public Integer getApiLevel() {
        return apiLevel;
    }

    public Integer getDeviceTypeVvm() {
        return deviceTypeVvm;
    }

    public Integer getDeviceTypePvm() {
        return deviceTypePvm;
    }

    public String getVmasImapAddr() {
        return vmasImapAddr;
    }


}
