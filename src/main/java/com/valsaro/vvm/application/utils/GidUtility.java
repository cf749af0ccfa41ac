package com.valsaro.vvm.application.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.config.ConfigProvider;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.devconfig.DeviceConfig;

import java.util.List;
import java.util.Locale;

/**
 * Checks the SIM's group identifier (GID1) against the whitelist of GID hex codes from the device
 * config. The app may run only when the brand does not check the GID, the SIM has no GID, or the GID
 * starts with one of the whitelisted codes.
 */
public final class GidUtility {

    private static final String TAG = "VVM_GID";

    private GidUtility() {
    }

    /**
     * @param context  context
     * @param brandInfo brand whose GID check applies; null keeps the check in force
     * @param caller   name of the caller, for the log
     * @param isDebug  whether the decision is logged in detail
     * @return true when the GID is not available for this device or is in the whitelist
     */
    public static boolean checkGid(Context context, BrandInfo brandInfo, String caller, boolean isDebug) {
        final String currentGid = getCurrentGID(context, brandInfo);
        final boolean notAvailable = isNotAvailableForDevice(currentGid, brandInfo);
        final boolean result = notAvailable || isInWhitelist(currentGid);
        if (isDebug) {
            VVMLog.d(TAG, caller + ": GID=" + currentGid + ", not available for device=" + notAvailable
                    + ", allowed=" + result);
        }
        return result;
    }

    /**
     * The mocked GID of the debug test config wins; otherwise GID1 is read from the SIM. Reading it
     * needs READ_PHONE_STATE: without it the GID counts as not available.
     *
     * @return the GID as upper-case hex, or null when there is none
     */
    public static String getCurrentGID(Context context, BrandInfo brandInfo) {
        final ConfigProvider configProvider = ConfigProviderManager.getInstance();
        if (configProvider != null) {
            final String mockedGid = configProvider.getMockedGid();
            if (mockedGid != null) {
                return normalize(mockedGid);
            }
        }

        if (context == null) {
            return null;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            VVMLog.d(TAG, "getCurrentGID: READ_PHONE_STATE not granted, GID not available");
            return null;
        }
        try {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return null;
            }
            return normalize(telephonyManager.getGroupIdLevel1());
        } catch (SecurityException e) {
            VVMLog.w(TAG, "getCurrentGID: reading GID1 not allowed", e);
            return null;
        }
    }

    /**
     * @return true when the GID check does not apply: the brand does not check the GID, or the SIM
     * has no GID (empty, or only the unused "F" filler)
     */
    public static boolean isNotAvailableForDevice(String gid, BrandInfo brandInfo) {
        if (brandInfo != null && !brandInfo.isGIDCheckEnabled()) {
            return true;
        }
        return TextUtils.isEmpty(gid) || gid.matches("F+");
    }

    /**
     * @return true when the GID starts with one of the GID hex codes of the device config (case is
     * ignored). Without a configured list every GID is accepted.
     */
    public static boolean isInWhitelist(String gid) {
        final DeviceConfig deviceConfig = ConfigProviderManager.getDeviceConfig();
        final List<String> whitelist = deviceConfig == null ? null : deviceConfig.getGidHex(null);
        if (whitelist == null || whitelist.isEmpty()) {
            return true;
        }
        final String normalizedGid = normalize(gid);
        if (normalizedGid == null) {
            return false;
        }
        for (String code : whitelist) {
            final String normalizedCode = normalize(code);
            if (!TextUtils.isEmpty(normalizedCode) && normalizedGid.startsWith(normalizedCode)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String hex) {
        return hex == null ? null : hex.trim().toUpperCase(Locale.US);
    }
}
