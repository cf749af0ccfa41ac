/*
 * Single app-wide watcher for the draw-over-other-apps permission. On API 23 and up, startWatching
 * registers an AppOpsManager listener that reacts only to this app's overlay op and hands each
 * change to CallerYd.handleOverlayPermissionChanges. stopWatching unregisters the stored listener.
 * Failures in either method are logged, not thrown.
 */
package com.valsaro.vvm.application.calleryd;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.valsaro.vvm.application.VVMLog;

public class OverlayPermissionWatcher {

    public static final String TAG="OverlayPermissionWatcher";

    private static final OverlayPermissionWatcher instance = new OverlayPermissionWatcher();
    /**
     * Kept so stopWatching can pass the same object to stopWatchingMode; null until startWatching
     * runs on API 23 and up.
     */
    private AppOpsManager.OnOpChangedListener onOpChangedListener = null;

    private OverlayPermissionWatcher() {}

    public static OverlayPermissionWatcher getInstance() { return instance; }

    public void startWatching(@NonNull Context context) {
        VVMLog.d(TAG, "startWatching()");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

                // The lambda captures the given context and uses it for the package check and for
                // CallerYd.
                onOpChangedListener = (op, packageName) -> {
                    if (packageName.equals(context.getPackageName()) && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
                        VVMLog.d(TAG, "'canDrawOverlays' = " + Settings.canDrawOverlays(context));
                        CallerYd.getInstance(context).handleOverlayPermissionChanges();
                    }

                };

                // A null package reports mode changes for every package, which is why the callback
                // filters by package name and op.
                appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, onOpChangedListener);
            }else{
                VVMLog.d(TAG, "startWatching ignored: API < 23");
            }
        } catch (Exception e) {
            VVMLog.e(TAG, "Unable to start watching for \"Draw over other apps\" permission.", e);
        }
    }

    public void stopWatching(@NonNull Context context) {
        VVMLog.d(TAG, "stopWatching()");
        try {
            // Skips unregistering when nothing was registered, such as below API 23 or before
            // startWatching.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && onOpChangedListener != null) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                appOpsManager.stopWatchingMode(onOpChangedListener);
            }
        } catch (Exception e) {
            VVMLog.e(TAG, "Unable to stop watching for \"Draw over other apps\" permission.", e);
        }
    }
}
