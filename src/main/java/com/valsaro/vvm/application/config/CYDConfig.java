package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;

/**
 * Mocked CallerYD settings ("CYDConfig" section of the test config): "enabled" overrides whether
 * the CallerYD feature is offered.
 */
public class CYDConfig {

    @SerializedName("enabled")
    private Boolean enabled;

    public boolean hasEnabled() {
        return enabled != null;
    }

    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }
}
