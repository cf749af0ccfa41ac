/*
 * Gson-mapped device configuration values taken from mock data, with each field bound to the JSON
 * key named in its SerializedName. Every field is a boxed type, so a key missing from the JSON
 * leaves its getter returning null rather than zero. MockData builds an empty instance by default,
 * and in that instance every value is null.
 */
package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;

public class DeviceConfigMockedData {

    /**
     * No setters are declared, so Gson fills these fields by reflection.
     */
    @SerializedName("default_greetings_label")
    private String defaultGreetingsLabel;
    @SerializedName("greeting_length")
    private Integer greetingLength;
    @SerializedName("max_supported_greetings")
    private Integer maxSupportedGreetings;
    @SerializedName("tui_password_max_length")
    private Integer tuiPasswordMaxLength;
    @SerializedName("tui_password_min_length")
    private Integer tuiPasswordMinLength;
    @SerializedName("connection_timeout")
    private Integer connectionTimeout;
    /**
     * The two timeouts are Long while connection_timeout is Integer, so only these two can hold
     * JSON values beyond the int range.
     */
    @SerializedName("sms_response_timeout")
    private Long smsResponseTimeout;
    @SerializedName("user_status_check_time_limit")
    private Long userStatusCheckTimeLimit;
    @SerializedName("inbox_space")
    private Long inboxSpace;
    @SerializedName("used_inbox_space")
    private Long usedInboxSpace;

    /**
     * @return The defaultGreetingsLabel
     */
    public String getDefaultGreetingsLabel() {
        return defaultGreetingsLabel;
    }

    /**
     * @return The greetingLength
     */
    public Integer getGreetingLength() {
        return greetingLength;
    }

    /**
     * @return The maxSupportedGreetings
     */
    public Integer getMaxSupportedGreetings() {
        return maxSupportedGreetings;
    }

    /**
     * @return The tuiPasswordMaxLength
     */
    public Integer getTuiPasswordMaxLength() {
        return tuiPasswordMaxLength;
    }

    /**
     * @return The tuiPasswordMinLength
     */
    public Integer getTuiPasswordMinLength() {
        return tuiPasswordMinLength;
    }

    /**
     * @return The connectionTimeout
     */
    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @return The timeout for sms response
     */
    public Long getSmsResponseTimeout() {
        return smsResponseTimeout;
    }

    /**
     * @return The timeout for user status check time limit
     */
    public Long getUserStatusCheckTimeLimit() {
        return userStatusCheckTimeLimit;
    }

    /**
     * These two inbox getters return null whenever the JSON omits inbox_space or used_inbox_space.
     */
    public Long getInboxSpace() {
        return inboxSpace;
    }

    public Long getUsedInboxSpace() {
        return usedInboxSpace;
    }
}
