/*
 * Runs the app's startup work when the device finishes booting. It refreshes the widget and may
 * request configuration, then makes the rest depend on READ_PHONE_STATE. If that permission is
 * missing, it broadcasts the need for it and stops; under the new permission model it also queues
 * a task that runs doReceive once the permission is granted. doReceive resets SIM-check
 * preferences, then branches on whether a default account exists. With no account, it checks for a
 * SIM switch and then activates or checks migration status. With an account, it runs boot tasks or
 * disables the account, and it sends a status SMS when MVVM is not ready.
 */
package com.valsaro.vvm.application.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.SmsController;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;
import com.valsaro.vvm.application.activity.utils.NetworkUtils;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.permissions.PermissionCallable;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionSettableFutureTask;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.DisabledHexCodeHandler;
import com.valsaro.vvm.application.sms.SmsContract;
import com.valsaro.vvm.application.widget.VVMWidget;

/**
 * On BOOT_COMPLETED event this class runs the startup tasks of the application
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Logging tag
     */
    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        VVMLog.d("VVM", "BootReceiver::onReceive(): " + intent.getAction());

        // Did we have a complete reboot?
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Any other action returns here, so none of the work below runs for it.
            return;
        }

        // Attempt a widget refresh
        VVMWidget.updateWidget(context);

        // Retrieve device config?
        if (ConfigProviderManager.getDeviceConfig().getConfigRefreshOnPowerUp(true)) {
            // Configuration is requested before the permission check, so this happens even when
            // READ_PHONE_STATE is missing.
            MailService.requestConfiguration(context, "device boot");
        }

        PermissionHandler permissionHandler = PermissionHandler.getInstance();
        // All later startup work needs this permission; when it is missing, the method returns
        // before doReceive.
        if (!permissionHandler.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            VVMLog.d(TAG, "Critical permission READ_PHONE_STATE not granted");

            // With the new model, the granted callback runs doReceive with the same context and
            // intent, so the startup work is deferred rather than dropped.
            if(PermissionHandler.isNewPermissionModelActive()) {
                PermissionCallable permissionCallable = new PermissionCallable(Manifest.permission.READ_PHONE_STATE);
                PermissionSettableFutureTask permissionTask = new PermissionSettableFutureTask<>(permissionCallable,
                        Manifest.permission.READ_PHONE_STATE);
                permissionTask.execute(new PermissionSettableFutureTask.Task(Manifest.permission.READ_PHONE_STATE) {
                    @Override
                    public void onPermissionGranted() {
                        // The base callback runs before the deferred work starts.
                        super.onPermissionGranted();
                        VVMLog.d("VVM_PERMISSION", "Requested READ_PHONE_STATE permission was granted.");
                        doReceive(context, intent);
                    }
                });
                // The task travels with the broadcast, so whichever code obtains the permission
                // can complete it and trigger the callback above.
                permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE, permissionTask);
                VVMLog.d("VVM_PERMISSION", "Asked for READ_PHONE_STATE permission.");
            }
            else {
                VVMLog.d("VVM_PERMISSION", "Critical permission READ_PHONE_STATE not granted");
                // No task is attached here, so nothing in this receiver runs doReceive later on
                // this path.
                permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE);
            }
            // Only doReceive is re-run through the task, so handleNetworkBackgroundRestricted is
            // skipped whenever the permission was missing at boot.
            return;
        }
        doReceive(context, intent);
        // This is reached only on the path where the permission was already granted, after the
        // startup work has started.
        NetworkUtils.handleNetworkBackgroundRestricted(context.getApplicationContext());
    }

    /**
     * The three preference resets run on every boot before any account logic reads them. The later
     * isSimSwitch check therefore reads the value after this reset.
     */
    private void doReceive(final Context context, final Intent intent) {
        Preferences.getPreferences(context).setSimCheckCounter(0);
        Preferences.getPreferences(context).setSimSwitch(false);
        Preferences.getPreferences(context).setActivationFailedTime(-1L);

        Account account = Account.getDefaultAccount(context);
        // With no account, the decision waits for the asynchronous SIM-switch result; a switched
        // SIM, or an exception, leads to no action.
        if (account == null) {
            Utility.checkSimSwitch(context, new ResultListener<Boolean>() {
                @Override
                public void onResult(Boolean isSimSwitched) {
                    if (!isSimSwitched) {
                        // This label is what SmsReceiver later logs as the previous sent source
                        // when a server SMS arrives.
                        Preferences.getPreferences(context).setSmsSource("new user device bootup complete");
                        if (Preferences.getPreferences(context).isMVVMReady()) {
                            // Try to activate voicemail.
                            MailService.actionActivateVVM(context);
                        } else {
                            VVMLog.d("VVM_FlowController", "Check existing user status after device boot.");
                            MailService.actionCheckMigrationStatus(context.getApplicationContext(), true);
                        }
                    }
                }

                @Override
                public void onException(Exception e) {

                }
            });
        } else {
            // If the GID is unavailable or whitelisted, the boot tasks run; otherwise the account
            // is marked not activated, saved, and given the invalid-SIM disabled code.
            if (Utility.isGidNotAvailableOrInWhitelist(context)) {
                Utility.bootupTasks(context);
                // The unread notification needs both the preference and a cleared SIM-switch flag.
                if (Preferences.getPreferences(context).shouldShowMessageNotification() && !Preferences.getPreferences(context).isSimSwitch()) {
                    VVMNotification.displayUnreadMessagesNotification(context, true);
                }
            } else {
                account.setActivated(false);
                account.save(Preferences.getPreferences(context));
                DisabledHexCodeHandler.setDisabledCode(context, VVM.ErrorMessages.DISABLED_GID_SIM_INVALID);
            }
            // This check runs for any existing account, whatever the GID branch did.
            if (!Preferences.getPreferences(context).isMVVMReady()) {
                VVMLog.d(TAG, "Device was booted and User is not migrated. Sending Status SMS.");
                // The result and any exception are ignored, so a failed send has no effect here.
                new SmsController().sendSms(SmsContract.PrefixValue.STATUS, context.getApplicationContext(), new ResultListener<Void>() {
                    @Override
                    public void onResult(Void obj) {

                    }

                    @Override
                    public void onException(Exception e) {

                    }
                });
            }
        }
    }

}
