package com.valsaro.vvm.application.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.annotation.IntRange;
import android.text.TextUtils;

import com.valsaro.vvm.application.VVMLog;

public class VersionUtility {

    public static final String CALLER_YD_WHATS_NEW_DIALOG_DISPLAYED_KEY =
            "CallerYdWhatsNewDialogDisplayed";
    public static final String SHARED_PREFERENCES_NAME = "VVM.Main";
    public static final String VERSION_CODE_SAVE = "VersioncodeSave";

    /**
     * True only after an upgrade: the installed versionCode is above the one last saved. A first
     * install or a failed lookup returns false.
     */
    public static boolean isUpdatedVersion (Context context) {
        if (isFirstInstall(context)) {
            return false;
        }
        // -1 when nothing was saved yet, so any real version code counts as newer.
        int saved_version_code = getSharedPreferences(context).getInt(VERSION_CODE_SAVE, -1);
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int version_code = pinfo.versionCode;
            return (version_code > saved_version_code);
        } catch (Exception e) {
            VVMLog.e("VVM", e.toString(), e);
            return false;
        }
    }

    /**
     * The install and update times are equal only when the app has never been updated; on a lookup
     * failure it is treated as an update.
     */
    private static boolean isFirstInstall(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime ==
                    context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        }
        catch (Exception e) {
            VVMLog.e("VVM", e.toString(), e);
            return false;
        }
    }

    /**
     * Stored with commit() so the value is written to disk before the method returns.
     */
    public static void saveLatestVersion(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putInt(VERSION_CODE_SAVE, pinfo.versionCode);
            editor.commit();
        } catch (Exception e) {
            VVMLog.e("VVM", e.toString(), e);
        }
    }

    public static void saveCallerYdWhatsNewDialogDisplayed(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(CALLER_YD_WHATS_NEW_DIALOG_DISPLAYED_KEY, true);
        // apply() writes in the background; a read from the same preferences still sees true at
        // once.
        editor.apply();
    }

    public static boolean isCallerYdWhatsNewDialogDisplayed(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getBoolean(CALLER_YD_WHATS_NEW_DIALOG_DISPLAYED_KEY, false);
    }

    public static SharedPreferences getSharedPreferences (Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Check if the second dot-separated component of the new version minus that of the old
     * version is greater or equal to the given version value.
     *
     * @param oldVersion String old version to compare.
     * @param newVersion String new version to compare.
     * @param version int Minimum difference to compare against.
     * @return boolean Return if the difference is greater or equal to the given version value.
     */
    public static boolean shouldUpdate(String oldVersion,
                                       String newVersion,
                                       @IntRange(from = 1L) final int version) {

        if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion)) {
            return false;
        }

        // Get major version of old version.
        String[] oldVersionArray = oldVersion.split("\\.");
        int majorVersionOld = Integer.parseInt(oldVersionArray[1]);

        // Get major version of new version.
        String[] newVersionArray = newVersion.split("\\.");
        int majorVersionNew = Integer.parseInt(newVersionArray[1]);

        // Do the version comparison.
        int majorVersionDifference = majorVersionNew - majorVersionOld;
        return majorVersionDifference >= version;
    }
}
