package com.valsaro.vvm.application.activity.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only checks that an active network exists, not that it is actually connected.
        return networkInfo != null;
    }

    /**
     * Display error dialog and show notification when restrict background data is enabled.
     * Related with Android API > 23.
     * @param context
     * @return returns true when error dialog is displayed and notification is shown
     *         false otherwise
     */
    public static boolean handleNetworkBackgroundRestricted(Context context) {
        boolean isNetworkBackgroundRestricted = isNetworkBackgroundRestricted(context);
        VVMLog.d("VVM", "isNetworkBackgroundRestricted (Data Saver option): " + isNetworkBackgroundRestricted);
        if(isNetworkBackgroundRestricted) {
            VVMNotification.showNetworkBackgroundRestrictedNotification(context);
            // The dialog is raised by broadcast so whichever component listens can show it
            // regardless of who called this.
            Intent dataSaverDialog = new Intent("com.valsaro.vvm.intent.action.SHOW_DATA_SAVER_DIALOG");
            context.sendBroadcast(dataSaverDialog);
            return true;
        }
        return false;
    }

    /**
     * When both Wifi is OFF and Data Saver is ON we have to show error message to the user.
     * Related with Android API > 23.
     * @param context
     * @return returns true when both Wifi is OFF and Data Saver is ON, false otherwise
     */
    public static boolean isNetworkBackgroundRestricted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A status of 3 from getRestrictBackgroundStatus is treated as restricted; combined
            // with Wi-Fi off it means no background data.
            boolean isRestrictedBackgroundNetworkAccess = (3 == connectivityManager.getRestrictBackgroundStatus());
            return isRestrictedBackgroundNetworkAccess && isWifiOff(connectivityManager);
        } else return false;
    }

    /**
     * Check if Wifi is ON or OFF.
     * @param connectivityManager
     * @return Returns true when network is WIFI and NOT connected.
     */
    private static boolean isWifiOff(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Throws if the device reports no Wi-Fi network info.
        return !networkInfo.isConnected();
    }

    private static final int AIRPLANE_MODE_ACTIVE = 1;
    private static final int AIRPLANE_MODE_INACTIVE = 0;

    /**
     * Gets the state of Airplane Mode.
     * @param context the context.
     * @return true if enabled.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAirplaneMode(Context context) {
        int status;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Before JELLY_BEAN_MR1 the setting lived in the System table; the Global key name is
            // used for both.
            status = Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON,
                    AIRPLANE_MODE_INACTIVE);
        } else {
            status = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON,
                    AIRPLANE_MODE_INACTIVE);
        }
        // Only the exact value 1 counts as on; any other value reads as off.
        return status != AIRPLANE_MODE_ACTIVE ? false : true;
    }
}
