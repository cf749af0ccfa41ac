/*
 * Asks whether a permission is granted and reports the answer to a ResultListener, waiting for the
 * user's response through PermissionHandler's broadcast and listener mechanism on
 * runtime-permission devices.
 */
package com.valsaro.vvm.application.permissions;

import com.valsaro.vvm.application.VVMLog;

public class PermissionManager {

    private static final String TAG = "PermissionManager";

    /**
     * A granted permission is reported synchronously; on API 23+ the answer arrives later on an
     * executor thread once the future completes; below that it broadcasts and reports false at
     * once.
     */
    public static void checkPermissions(final String permission, final ResultListener<Boolean> resultListener) {
        final PermissionHandler permissionHandler = PermissionHandler.getInstance();

        if (permissionHandler.isPermissionGranted(permission)) {
            resultListener.onResult(true);
        } else {
            VVMLog.d(TAG, "Non-critical permission " + permission + " not granted");
            if (PermissionHandler.isNewPermissionModelActive()) {
                // The future can be completed either by running the PermissionCallable or by
                // PermissionHandler.publishPermissionEvent setting the event code.
                PermissionSettableFutureTask<Integer> futureTask = new PermissionSettableFutureTask<>(new PermissionCallable(permission), permission);

                futureTask.execute(new PermissionSettableFutureTask.Task(permission) {

                    @Override
                    public void onPermissionGranted() {
                        super.onPermissionGranted();
                        resultListener.onResult(true);
                    }

                    @Override
                    public void onPermissionDenied() {
                        super.onPermissionDenied();
                        resultListener.onResult(false);
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        resultListener.onResult(false);
                    }
                });

                // Must follow execute; if no receiver is set yet, the future is only queued and no
                // broadcast goes out.
                permissionHandler.broadcastPermissionMissing(permission, futureTask);
            } else {
                permissionHandler.broadcastPermissionMissing(permission);
                resultListener.onResult(false);
            }
        }
    }
}
