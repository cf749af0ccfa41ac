/*
 * Immutable holder, read by the About dialog, that pairs the version text with the last error
 * text; the error may be null.
 */
package com.valsaro.vvm.application.activity;

/**
 * Version text and last error text shown in the About dialog.
 */
public class AppVersionAndErrorInfo {

    private final String version;
    private final String error;

    /**
     * @param version version text, for example the version number with its "-M"/"-L" suffix
     * @param error   last activation or SIT error text, or null when there is none
     */
    public AppVersionAndErrorInfo(String version, String error) {
        this.version = version;
        this.error = error;
    }

    public String getVersion() {
        return version;
    }

    public String getError() {
        return error;
    }
}
