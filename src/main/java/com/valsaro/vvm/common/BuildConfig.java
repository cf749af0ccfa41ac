package com.valsaro.vvm.common;

/**
 * Build constants of the common library. DEBUG_BUILD follows the application's build type
 * (com.valsaro.vvm.application.BuildConfig.DEBUG, false in the release build); a debug run can
 * switch it on with the JVM system property "com.valsaro.vvm.debugBuild=true" (e.g. the test
 * runner), read once when this class loads.
 */
public final class BuildConfig {
    public static final boolean DEBUG_BUILD = Boolean.parseBoolean(System.getProperty(
            "com.valsaro.vvm.debugBuild", String.valueOf(com.valsaro.vvm.application.BuildConfig.DEBUG)));

    private BuildConfig() {
    }
}
