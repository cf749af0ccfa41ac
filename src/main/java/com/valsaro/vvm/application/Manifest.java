/*
 * Holds the app's custom permission name strings, nested as Manifest.permission in the same shape
 * as the platform's permission constants.
 */
package com.valsaro.vvm.application;

/**
 * This is a stub class for the manifest permissions string constants
 * used across VVM.
 */
public final class Manifest {

    public static final class permission {

        // Permission to read attachments.
        public static final String READ_ATTACHMENT = "com.gardeza.service.vvm.permission.READ_ATTACHMENT";

        // Permission to access content provider data.
        public static final String ACCESS_PROVIDER = "com.gardeza.service.vvm.permission.ACCESS_PROVIDER";
    }
}
