/*
 * Turns the three missing-permission broadcasts sent by PermissionHandler into calls on a
 * PermissionMissingListener, passing along the permission name from the "permission" extra. The
 * listener interface also carries a nested helper that reports missing permissions as an analytics
 * event.
 */
package com.valsaro.vvm.application.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PermissionMissingReceiver extends BroadcastReceiver {
    private PermissionMissingListener permissionMissingListener;

    public PermissionMissingReceiver(PermissionMissingListener permissionMissingListener) {
        this.permissionMissingListener = permissionMissingListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver built with a null listener ignores every broadcast.
        if (intent == null || permissionMissingListener == null) {
            return;
        }

        // These action strings must match the ones PermissionHandler.broadcastPermissionMissing
        // sends; any other action is ignored.
        if ("com.valsaro.vvm.intent.action.ACTION_CRITICAL_PERMISSION_MISSING".equals(intent.getAction())) {
            permissionMissingListener.onCriticalPermissionMissing(intent.getStringExtra("permission"));
        } else if ("com.valsaro.vvm.intent.action.ACTION_NON_CRITICAL_PERMISSION_MISSING".equals(intent.getAction())) {
            permissionMissingListener.onNonCriticalPermissionMissing(intent.getStringExtra("permission"));
        } else if ("com.valsaro.vvm.intent.action.ACTION_SYSTEM_PERMISSION_MISSING".equals(intent.getAction())) {
            permissionMissingListener.onSystemPermissionMissing(intent.getStringExtra("permission"));
        }
    }

    /**
     * Each callback receives the value of the "permission" extra, which may be null if the sender
     * omitted it.
     */
    public interface PermissionMissingListener {

        void onCriticalPermissionMissing(String permission);

        void onNonCriticalPermissionMissing(String permission);

        void onSystemPermissionMissing(String stringExtra);

        /**
         * This class contains all the logging events that should be sent to
         * Flurry analytics.
         * <p>
         * Usage: call method from this class to create an Flurry event using the class's own
         * static underlying String
         * <p>
         * e.g {{@link #logMissingPermissionsToFlurry(String[])}}
         */
        class FlurryLog {
            private static final String PERMISSIONS = "permissions";

            /**
             * Arrays.toString gives e.g. "[a, b]" and the bracket removal leaves "a, b"; a null
             * array becomes the string "null".
             */
            public static void logMissingPermissionsToFlurry(String[] missingPermissions) {
                String permissions = Arrays.toString(missingPermissions);
                permissions = permissions.replaceAll("\\[|\\]", "");

                Map<String, String> flurryParams = new HashMap<>();
                flurryParams.put(PERMISSIONS, permissions);

                VVMLog.d("VVM_Analytics", "ExternalLogger: Missing permissions: " + flurryParams);
                ExternalLogger.logEvent("Missing permissions", flurryParams);
            }
        }
    }
}
