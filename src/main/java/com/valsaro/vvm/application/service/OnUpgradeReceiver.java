/*
 * Runs after the app's own package is replaced. It prompts for call-log permission if it is
 * missing and handles background network restriction. When a default account exists, it runs
 * one-time repairs guarded by preference flags, updates the welcome message and checks for a SIM
 * switch. If the SIM did not switch, callOnResult activates or migrates the account, or disables
 * it. It then sets the What's New flags from a resource and broadcasts APP_UPDATE_BROADCAST. The
 * import-after-update flag is set on every upgrade.
 */
package com.valsaro.vvm.application.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;
import com.valsaro.vvm.application.activity.utils.NetworkUtils;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.DisabledHexCodeHandler;

/**
 * OnUpgradeReceiver
 *
 * Receiver for MY_PACKAGE_REPLACED
 * when the user upgrades the application
 *
 * Fired 'after' the install completes
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

    /**
     * This action is broadcast at the end of callOnResult.
     */
    public static final String APP_UPDATE_BROADCAST = "AppUpdatedBroadcast";
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Upgrade of the current package?
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            VVMLog.d("VVM", "onUpgrade intent received");
            // Show call log permission notification if the permission is missing
            if (!PermissionHandler.getInstance().isPermissionGranted(Manifest.permission.READ_CALL_LOG)) {
                VVMNotification.showCallLogPermissionNotification(context.getApplicationContext());
            }

            NetworkUtils.handleNetworkBackgroundRestricted(context.getApplicationContext());

            // Without an account, only the import flag below is set.
            if (Account.getDefaultAccount(context) != null) {
                Preferences.getPreferences(context).setWelcomeMessageShown(true);
                // Each repair flag is set right after its action is requested, not when the action
                // finishes, so each repair is requested at most once across upgrades.
                if (!Preferences.getPreferences(context).isCorruptedMessageResolved()) {
                    MailService.actionResolveCorruptedMessages(context);
                    Preferences.getPreferences(context).setCorruptedMessageResolved(true);
                }
                if (!Preferences.getPreferences(context).isDuplicateSendersResolved()) {
                    MailService.actionUpdateAllSenders(context);
                    Preferences.getPreferences(context).setDuplicateSendersResolved(true);
                }
                if (!Preferences.getPreferences(context).isTranscriptionsInDatabase()) {
                    MailService.actionCopyTranscriptions(context);
                    Preferences.getPreferences(context).setTranscriptionsInDatabase(true);
                }
                MailService.actionUpdateWelcome(context);

                // On a switched SIM or an exception, callOnResult does not run.
                Utility.checkSimSwitch(context, new ResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean isSimSwitched) {
                        if (!isSimSwitched) {
                            callOnResult(context);
                        }
                    }

                    @Override
                    public void onException(Exception e) {

                    }
                });
            }

            VVMLog.d("VVM_IMPORT", "onUpgrade intent received - import needed after update");
            // This is set whether or not an account exists.
            Preferences.getPreferences(context).setShouldImportAfterUpdate(true);
        }
    }

    void tryToMigrate(Context context){
        // Migration status is checked only while MVVM is not ready.
        if (!Preferences.getPreferences(context).isMVVMReady()) {
            VVMLog.d("VVM_FlowController", "Starting status check after application upgrade.");
            MailService.actionCheckMigrationStatus(context.getApplicationContext());
        }
    }

    protected void callOnResult(final Context context){
        MailService.checkKitKatContactInfo(context);
        MailService.checkKitKatVoicemail(context);
        if (Utility.isGidNotAvailableOrInWhitelist(context)) {
            // Incompatible package names lead to activation, and compatible ones to a migration
            // check.
            if (!Utility.isPackageNamesCompatible(context)) {
                MailService.actionActivateVVM(context);
            } else {
                tryToMigrate(context);
            }
        } else {
            // callOnResult is reached only after onReceive found a default account, so the account
            // is fetched again here.
            Account account = Account.getDefaultAccount(context);
            account.setActivated(false);
            account.save(Preferences.getPreferences(context));
            DisabledHexCodeHandler.setDisabledCode(context, VVM.ErrorMessages.DISABLED_GID_SIM_INVALID);
        }
        // Unlike the boot path, this notification does not depend on the SIM-switch flag.
        if (Preferences.getPreferences(context).shouldShowMessageNotification()) {
            VVMNotification.displayUnreadMessagesNotification(context, true);
        }

        // An empty What's New resource turns off both the What's New and settings-tip flags.
        boolean htmlExists = !TextUtils.isEmpty(context.getString(R.string.whats_new_upgrade_message_html));
        Preferences.getPreferences(context).setShouldShowWhatsNew(htmlExists);
        Preferences.getPreferences(context).setShouldShowSettingsTip(htmlExists);

        context.sendBroadcast(new Intent(APP_UPDATE_BROADCAST));
    }
}
