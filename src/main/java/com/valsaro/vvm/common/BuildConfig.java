package com.valsaro.vvm.common;

/**
 * Build constants of the common library. DEBUG_BUILD follows the application's build type
 * (com.valsaro.vvm.application.BuildConfig.DEBUG, false in the release build).
 */
public final class BuildConfig {
    public static final boolean DEBUG_BUILD = com.valsaro.vvm.application.BuildConfig.DEBUG;

    private BuildConfig() {
    }
}
