package com.valsaro.vvm.application;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.gardeza.service.vvm";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "gardeza";
    public static final int VERSION_CODE = 93821;
    public static final String VERSION_NAME = "6.37.8.93821";
    public static final String LOCAL_MESSAGE_SENDER = "GardeZa";
}
