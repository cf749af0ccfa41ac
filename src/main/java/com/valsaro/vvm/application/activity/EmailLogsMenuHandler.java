/*
 * Sets up a debug-only menu entry that sends the app's logs by e-mail. handleMenuEmailLogs hides
 * the entry in other builds; otherwise it sets the entry's typeface and installs an instrumented
 * click listener. A click first closes the menu, then asks PermissionManager for the storage
 * permission, and only a granted result starts emailLogs on a background thread.
 */
package com.valsaro.vvm.application.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.utils.EmailLogsUtil;
import com.valsaro.vvm.application.permissions.PermissionManager;
import com.valsaro.vvm.application.permissions.ResultListener;

/**
 * Handles the "Email logs" entry of the inbox menu: debug builds only, like the other developer
 * entries of that menu. A click closes the menu and, once the storage permission is granted,
 * shares the extracted logcat through an e-mail app (EmailLogsUtil).
 */
class EmailLogsMenuHandler {

    private static final String TAG = EmailLogsMenuHandler.class.getSimpleName();

    private final Activity mActivity;

    EmailLogsMenuHandler(Activity activity) {
        mActivity = activity;
    }

    /**
     * @param menuItem    the menu entry
     * @param dismissMenu closes the menu; run on click
     */
    void handleMenuEmailLogs(final TextView menuItem, final Runnable dismissMenu) {
        // With a null entry nothing is set up and no listener exists.
        if (menuItem == null) {
            return;
        }
        if (!VVM.isDebugBuild()) {
            // In non-debug builds the entry is hidden and gets no listener.
            menuItem.setVisibility(View.GONE);
            return;
        }

        menuItem.setTypeface(VVM.getRobotoLightTypeface(mActivity.getApplicationContext()));
        // The listener is set through the AppDynamics instrumentation helper rather than
        // View.setOnClickListener directly.
        InstrumentationCallbacks.setOnClickListenerCalled(menuItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before the permission check starts, so any permission prompt
                // does not appear over an open menu.
                if (dismissMenu != null) {
                    dismissMenu.run();
                }
                PermissionManager.checkPermissions("android.permission.WRITE_EXTERNAL_STORAGE", new ResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean granted) {
                        // A null result counts as denied; only an explicit true e-mails the logs.
                        if (granted != null && granted) {
                            emailLogs();
                        } else {
                            VVMLog.d(TAG, "WRITE_EXTERNAL_STORAGE not granted, logs are not emailed");
                        }
                    }

                    @Override
                    public void onException(Exception ex) {
                        // A failed check is only logged; no logs are sent and the user is not
                        // told.
                        VVMLog.e(TAG, "Permission check failed", ex);
                    }
                });
            }
        });
    }

    /**
     * Extracting logcat blocks, so it runs on its own thread; EmailLogsUtil posts its messages to
     * the UI thread itself.
     */
    private void emailLogs() {
        // Each granted click starts a new thread named EmailLogs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new EmailLogsUtil(mActivity).emailLogs();
            }
        }, "EmailLogs").start();
    }
}
