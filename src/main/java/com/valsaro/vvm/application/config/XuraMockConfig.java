/*
 * Holds one flag, read from the JSON key greetingUploadFailure, that defaults to false when
 * absent.
 */
package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;

public class XuraMockConfig {
    @SerializedName("greetingUploadFailure")
    private boolean mockGreetingUploadFailure;

    public boolean isMockGreetingUploadFailure() {
        return mockGreetingUploadFailure;
    }
}
