/*
 * Reads the global mobile data setting to tell whether the user has turned mobile data off.
 */
package com.valsaro.connectivity;

import android.content.Context;
import android.provider.Settings;

/**
 * Connectivity checks shared by the libraries.
 */
public final class ConnectivityUtils {

    /** The system setting behind the "Mobile data" switch; absent means enabled. */
    private static final String SETTING_MOBILE_DATA = "mobile_data";

    private ConnectivityUtils() {
    }

    /**
     * True when the user switched mobile data off.
     */
    public static boolean isMobileDataDisabled(Context context) {
        // The default of 1 makes a missing setting count as enabled, so only a stored 0 returns
        // true.
        return Settings.Global.getInt(context.getContentResolver(), SETTING_MOBILE_DATA, 1) == 0;
    }
}
