package com.valsaro.vvm.application.calleryd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.permissions.PermissionHandler;

/**
 * How this works:
 * First, the caller should call {@link #requestOverlayPermission(Activity)}
 * - this code will figure out if we've already got permission, and if so, short circuit the request process
 * - this code will fire off a startActivityForResult for the overlay permission settings screen, and return
 *    true if the request was sent, false if it wasn't
 * Then, the caller should make sure it responds correctly to {@link Activity#onActivityResult(int, int, Intent)}:
 * ~~ if {@link OverlayPermissionHandler#isOverlayCode(int)} returns true for the request code passed in to onActivityResult,
 *    the result belongs to this request. They should check permissions again at this point,
 *    although of course they're always free not to re-prompt the user and just accept it.
 */
public class OverlayPermissionHandler {
    /**
     * Callers match onActivityResult against this value through isOverlayCode.
     */
    private static final int OVERLAY_REQUEST_CODE = 800;

    /**
     * Returns true only when the settings screen was attempted, which requires M or later with
     * overlay not yet granted. It still returns true if no activity could handle the intent.
     */
    public static boolean requestOverlayPermission(Activity activity) {
        // We only want to actually request if we're in M and above
        // Also, we can't grab the permission if we've already got it, so let's avoid this
        if(isOverlayPermissionAvailable() && !PermissionHandler.getInstance().isDrawOverlaySettingsOn()) {
            tryToOpenPermissionSettings(activity);
            return true;
        }

        return false;
    }

    /**
     * Some devices have no screen for this intent. The failure is logged and swallowed, so the
     * caller gets no result callback.
     */
    static void tryToOpenPermissionSettings(Activity activity) {
        try {
            openOverlayPermissionSettings(activity);
        }
        catch(ActivityNotFoundException e) {
            VVMLog.d("VVM", "Draw Overlay permission activity error", e);
            VVMLog.d("VVM_CYD", "Draw Overlay permission activity error");
            ExternalLogger.logEvent("Draw Overlay permission activity error");
        }
    }

    static boolean isOverlayPermissionAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @TargetApi(Build.VERSION_CODES.M)
    static void openOverlayPermissionSettings(Activity activity) {
        // The "package:" URI makes the settings screen open directly on this app's entry.
        Uri uri = Uri.parse("package:" + activity.getApplicationContext().getPackageName());
        Intent calleridPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
        activity.startActivityForResult(calleridPermissionIntent, OVERLAY_REQUEST_CODE);
    }

    public static boolean isOverlayCode(int requestCode) {
        return requestCode == OVERLAY_REQUEST_CODE;
    }
}
