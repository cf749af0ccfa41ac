/*
 * Shows the user's voicemail account type and lets them start or cancel a trial and add or remove
 * the paid plan. Each resume rebuilds the screen from stored user info: setupUserInfo derives the
 * account type, and setupVisibility shows either one panel in the fragment container or the
 * pending progress view. A confirmed action switches the screen to pending and asks
 * NetworkOperationsHandler to change the SOC code through a background task and arm a 90-second
 * timeout. Failure and timeout come back through the listener callbacks. Success is handled when a
 * local USER_STATUS_CHANGED broadcast arrives, and that broadcast is only received between
 * onResume and onPause.
 */
package com.valsaro.vvm.application.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialog;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialogFactory;
import com.valsaro.vvm.application.common.AsyncTaskExecutor;
import com.valsaro.vvm.application.common.CustomerCareStrings;
import com.valsaro.vvm.application.myaccount.AccountTypeUtils;
import com.valsaro.vvm.application.myaccount.AddRemoveSocRequest;
import com.valsaro.vvm.application.myaccount.UserInfo;
import com.valsaro.vvm.application.service.MailService;

/**
 * Acts as its own NetworkOperationsListener, so the handler callbacks and the status broadcast all
 * end in refreshViews, which reloads user info and redraws the screen.
 */
public class AccountSettingsActivity extends BaseVVMServiceProfileRetryActivity implements NetworkOperationsListener {

    public static final String LOG_TAG = "AccountSettingsActivity";
    
    

    /**
     * Tracks one SOC change at a time: each public action records its id, starts the change and
     * replaces any pending timeout. It is created in onCreate on the main thread, so its timeout
     * messages are handled on that thread.
     */
    private class NetworkOperationsHandler extends Handler {

        private static final int MSG_TIMEOUT = 1;
        /**
         * Remembers the last started operation so the success callback can pick the matching
         * dialog; it is cleared once that dialog has been shown.
         */
        private NetworkOperationId operationId;
        /**
         * Receives the failure and timeout callbacks. Success is not reported through this
         * listener by the handler itself.
         */
        private NetworkOperationsListener listener;

        private NetworkOperationsHandler(NetworkOperationsListener listener) {
            this.listener = listener;
        }

        public NetworkOperationId getOperationId() {
            return operationId;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_TIMEOUT is handled. Calling clean drops any other queued timeout before the
            // listener is told.
            if (msg.what == MSG_TIMEOUT) {
                clean();
                listener.onNetworkOperationTimeout();
            }
        }

        /**
         * Removes the pending timeout. It is called when the task finishes, when the timeout
         * fires, before a new one is armed and on destroy, so a finished operation does not report
         * a timeout later.
         */
        public void clean() {
            removeMessages(MSG_TIMEOUT);
        }

        /**
         * Adds the PAID SOC. The four actions differ only in log text, operation id, SOC code and
         * ADD or REMOVE.
         */
        public void upgradeToPremium() {
            VVMLog.d("VVM", "AccountSettingsActivity: upgradeToPremium");
            operationId = NetworkOperationId.START_PREMIUM;
            performNetworkOperation(AddRemoveSocRequest.SOC_CODE.PAID, AddRemoveSocRequest.OPERATION.ADD);
            sendTimeoutMessage();
        }

        public void downgradeFromPremium() {
            VVMLog.d("VVM", "AccountSettingsActivity: downgradeFromPremium");
            operationId = NetworkOperationId.CANCEL_PREMIUM;
            performNetworkOperation(AddRemoveSocRequest.SOC_CODE.PAID, AddRemoveSocRequest.OPERATION.REMOVE);
            sendTimeoutMessage();
        }

        public void startTrial() {
            VVMLog.d("VVM", "AccountSettingsActivity: startTrial");
            operationId = NetworkOperationId.START_TRIAL;
            performNetworkOperation(AddRemoveSocRequest.SOC_CODE.FREE, AddRemoveSocRequest.OPERATION.ADD);
            sendTimeoutMessage();
        }

        /**
         * Removing the FREE SOC ends the trial; on success the CANCEL_TRIAL id selects the
         * sorry-to-see-you-go dialog.
         */
        public void cancelTrial() {
            VVMLog.d("VVM", "AccountSettingsActivity: cancelTrial");
            operationId = NetworkOperationId.CANCEL_TRIAL;
            performNetworkOperation(AddRemoveSocRequest.SOC_CODE.FREE, AddRemoveSocRequest.OPERATION.REMOVE);
            sendTimeoutMessage();
        }

        protected void sendTimeoutMessage() {
            // Clearing first keeps a single timer: if two actions start in a row, only the second
            // one's 90000 ms delay stays pending.
            clean();
            // report a timeout if the operation has not finished within 90 seconds
            Message m = Message.obtain();
            m.what = MSG_TIMEOUT;
            sendMessageDelayed(m, 90000);
        }

        /**
         * Runs AccountManager.changePvmSoc through AsyncTaskExecutor.executeSerial, and the task's
         * Boolean result is handed to onTaskFinished.
         */
        private void performNetworkOperation(final AddRemoveSocRequest.SOC_CODE socCode,
                final AddRemoveSocRequest.OPERATION operation) {
            AsyncTaskExecutor.executeSerial(AccountSettingsActivity.this,
                new AsyncTaskExecutor.WeakReferenceTaskListener() {
                    @Override
                    public Boolean runTask(Object... params) {
                        AccountManager accountManager = AccountManager.getInstance(AccountSettingsActivity.this);
                        return accountManager.changePvmSoc(socCode, operation);
                    }

                    @Override
                    public void onTaskFinished(Context context, Boolean result) {
                        // Stops the timeout as soon as the task ends. A false result reports
                        // failure; a true result does nothing further here, so the pending view
                        // stays until a USER_STATUS_CHANGED broadcast or another refresh redraws
                        // it.
                        clean();
                        if (!result) {
                            listener.onNetworkOperationFailure();
                        }
                    }
                }
            );
        }
    }

    /**
     * Loaded from preferences by setupUserInfo. It stays null when no stored user info exists, and
     * then setupTrialInfo and the expired-trial check do nothing.
     */
    private UserInfo currentUserInfo;
    /**
     * Starts as AccountTypeUtils.DEFAULT and is replaced only when user info exists. Its allow-SOC
     * flag reflects the last setupVisibility pass made with it.
     */
    private AccountTypeUtils.AccountType currentAccountType = AccountTypeUtils.DEFAULT;
    private BroadcastReceiver userStatusReceiver;
    private NetworkOperationsHandler networkOperations;

    private enum NetworkOperationId {
        START_TRIAL, CANCEL_TRIAL, START_PREMIUM, CANCEL_PREMIUM
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        VVMLog.d("VVM", "AccountSettingsActivity: onCreate");
        setContentView(R.layout.account_setting_screen);
        networkOperations = new NetworkOperationsHandler(this);
        // Any USER_STATUS_CHANGED broadcast counts as success. When no operation is recorded, the
        // success callback only refreshes the screen.
        userStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkOperationSuccess();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valsaro.vvm.intent.action.USER_STATUS_CHANGED");
        // The receiver is registered before refreshViews, so a status check requested during the
        // refresh can be delivered back to this screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userStatusReceiver, filter);
        refreshViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while paused are missed, but the next onResume rebuilds the screen from
        // preferences anyway.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userStatusReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending timeout so it cannot call back into a destroyed activity.
        networkOperations.clean();
    }

    private void setupUserInfo() {
        currentUserInfo = UserInfo.createUserInfoFromPreferences(this);
        if (currentUserInfo != null) {
            this.currentAccountType = AccountTypeUtils.getInstance().getAccountType(currentUserInfo);
            final int prefsRemainingTrialDays = com.valsaro.vvm.application.Preferences.getPreferences(this).getTrialDaysLeft();
            final int remainingTrialDays = currentUserInfo.getTrialDaysLeft();
            // Example: preferences hold 5 trial days left but the stored user info holds 3, so a
            // fresh status check is requested; if either value is 0, or both are equal, no request
            // is made.
            if (prefsRemainingTrialDays > 0 && remainingTrialDays > 0 && prefsRemainingTrialDays != remainingTrialDays) {
                updateUserStatus();
            }
        }
    }

    /**
     * Failures are only logged, and the screen keeps showing the stored values.
     */
    private void updateUserStatus() {
        try {
            VVMLog.d("AccountSettingsActivity", "updateUserStatus");
            MailService.actionRequestUserStatusCheck(getApplicationContext()); // update local user info
        } catch (Exception e) {
            VVMLog.e("AccountSettingsActivity", "Unable to update user status!", e);
        }
    }
    
    private void setupViews() {
        setupLastUpdateTime();
        setupVisibility(currentAccountType);
    }

    /**
     * Order matters: setupViews reads currentAccountType, which setupUserInfo reloads first.
     */
    private void refreshViews() {
        setupUserInfo();
        setupViews();
    }

    /**
     * Resets the screen, then shows the panel for the given type. It is also called with
     * AccountTypeUtils.PENDING to show only the progress view while an operation runs.
     */
    private void setupVisibility(AccountTypeUtils.AccountType type) {
				View fragmentContainer = findViewById(R.id.accountFragmentContainer);
        View downgradeFromPremiumView = findViewById(R.id.downgradeFromPremiumView);
        View startTrialView = findViewById(R.id.startTrialView);
        View endTrialView = findViewById(R.id.endTrialView);
        View progressView = findViewById(R.id.progressView);
				
        TextView accountTypeValue = (TextView) findViewById(R.id.accountTypeValue);

				// Hides every panel and re-allows SOC operations so nothing from the previous pass
				// survives. Each case below turns back on only what it needs.
				fragmentContainer.setVisibility(View.GONE);				
				downgradeFromPremiumView.setVisibility(View.GONE);
				startTrialView.setVisibility(View.GONE);
				type.setAllowSocOperations(true);
				endTrialView.setVisibility(View.GONE);
				progressView.setVisibility(View.GONE);
  
        // BASIC, IN_TRIAL and PREMIUM run their checks in the same order: VMTT off, then not
        // upgrade eligible, then isSuzySheep, then the remaining case.
        switch (type.getAccountTypeEnum()) {
            case BASIC:
								fragmentContainer.setVisibility(View.VISIBLE);
                accountTypeValue.setText(R.string.account_settings_type_basic);
                // VMTT off and not upgrade eligible both lead to the call-care variant. Only the
                // isSuzySheep case offers the upgrade button.
                if (type.isVmttOff()) {
                    showGetVoicemailToTextView(true);
                } else if (!type.isUpgradeEligible()) {
                    showGetVoicemailToTextView(true);
                } else if (type.isSuzySheep()) {
                    showGetVoicemailToTextView(false);
                } else {
                    // setup "sorry...callcare" screen
                    type.setAllowSocOperations(false);
                    // Blocking SOC operations makes onStartTrialClick open the call-care dialog
                    // instead of starting a trial.
                    showGetVoicemailToTextSocConflictView();
                }
                break;
            case IN_TRIAL:
								fragmentContainer.setVisibility(View.VISIBLE);
                accountTypeValue.setText(R.string.account_settings_type_trial);
                if (type.isVmttOff()) {
                    endTrialView.setVisibility(View.VISIBLE);
                    showGetVoicemailToTextView(true);
                    setupTrialInfo(false);
                } else if (!type.isUpgradeEligible()) {
                    endTrialView.setVisibility(View.VISIBLE);
                    showGetVoicemailToTextView(true);
                    setupTrialInfo(false);
                } else if (type.isSuzySheep()) {
                    // Example: status USER_NOT_EXIST with 0 days in the user info, or 0 days in
                    // preferences, shows the basic label and keeps the end-trial panel hidden.
                    // Otherwise the trial info uses the premium wording.
                    if (currentUserInfo != null 
                        && UserInfo.STATUS.USER_NOT_EXIST.equals(currentUserInfo.getStatus()) 
                        && (currentUserInfo.getTrialDaysLeft() < 1 || Preferences.getPreferences(this).getTrialDaysLeft() == 0)
                    ) {
                        // an expired trial is shown as basic
                        accountTypeValue.setText(R.string.account_settings_type_basic);
                    } else {
                        endTrialView.setVisibility(View.VISIBLE);
                        setupTrialInfo(true);
                    }
                    showGetVoicemailToTextView(false);
                } else {
                    endTrialView.setVisibility(View.VISIBLE);
                    showYourTrialProvidesVoicemailToTextView(true, false);
                    setupTrialInfo(false);
                }
                break;
            case PREMIUM:
								fragmentContainer.setVisibility(View.VISIBLE);
                accountTypeValue.setText(R.string.account_settings_type_premium);
                if (type.isVmttOff()) {
                    showYourTrialProvidesVoicemailToTextView(false, true);
                } else if (!type.isUpgradeEligible()) {
                    showYourTrialProvidesVoicemailToTextView(false, true);
                } else if (type.isSuzySheep()) {
                    // The linked text of this panel opens the say-it-ain't-so dialog, which
                    // confirms a premium downgrade.
                    showYourAccountProvidesVoicemailToTextView();
                } else {
                    downgradeFromPremiumView.setVisibility(View.VISIBLE);
                    showYourTrialProvidesVoicemailToTextView(false, false);
                }
                break;
            // PENDING shows only the progress view and leaves the fragment container hidden.
            case PENDING:
                progressView.setVisibility(View.VISIBLE);
                accountTypeValue.setText(R.string.account_settings_type_pending);
                break;
            // Any other type shows the no-account-details panel, whose button calls customer care.
            default:
								fragmentContainer.setVisibility(View.VISIBLE);
                accountTypeValue.setText(R.string.account_settings_type_unknown);
                showNoAccountDetailsView();
        }
    }

    /**
     * Uses the trial days from preferences, not from the user info, and does nothing while
     * currentUserInfo is null. getQuantityString picks the plural form from the count, so 1 day
     * and 5 days can get different wording.
     */
    private void setupTrialInfo(boolean premium) {
        if (currentUserInfo != null) {
            final com.valsaro.vvm.application.Preferences preferences = com.valsaro.vvm.application.Preferences.getPreferences(this);
            final int trialDaysLeft = preferences.getTrialDaysLeft();
            TextView text = (TextView) findViewById(R.id.cancelTrialInfo);
            int pluralId = premium ? R.plurals.account_settings_cancel_trial_info_premium : R.plurals.account_settings_cancel_trial_info;
            String cancelTrialInfo = getResources().getQuantityString(pluralId, trialDaysLeft, Integer.valueOf(trialDaysLeft));
            text.setText(cancelTrialInfo);
        }
    }

    /**
     * A stored time of 0 means no update has been recorded, and the label is hidden.
     */
    private void setupLastUpdateTime() {
        final com.valsaro.vvm.application.Preferences preferences = com.valsaro.vvm.application.Preferences.getPreferences(this);
        final long lastUserInfoUpdateTime = preferences.getLastUserInfoUpdateTime();
        TextView updateTime = (TextView) findViewById(R.id.accountTypeUpdateTime);
        if (lastUserInfoUpdateTime != 0) {
            updateTime.setText(getString(R.string.account_settings_last_update, FormatUtil.formatDateString(lastUserInfoUpdateTime, this)));
            updateTime.setVisibility(View.VISIBLE);
        } else {
            updateTime.setVisibility(View.GONE);
        }
    }

    /**
     * The downgrade is confirmed through the say-it-ain't-so dialog, which then removes the PAID
     * SOC.
     */
    public void onDowngradeFromPremiumClick(@SuppressWarnings("unused") View view) {
        openSayItAintSoDialog(false);
    }

    public void onStartTrialClick(@SuppressWarnings("unused") View view) {
        // The flag is false only after setupVisibility reached the BASIC SOC-conflict case. A null
        // type falls through to starting the trial.
        if (currentAccountType != null && !currentAccountType.isAllowingSocOperations()) {
            openCallCareForChangesDialog();
        } else {
            // The progress view stays until success, failure or timeout calls refreshViews.
            setupVisibility(AccountTypeUtils.PENDING);
            networkOperations.startTrial();
        }
    }

    /**
     * The dialog shows the trial days from preferences, and confirming it removes the FREE SOC.
     */
    public void onCancelTrialClick(@SuppressWarnings("unused") View view) {
        final com.valsaro.vvm.application.Preferences preferences = com.valsaro.vvm.application.Preferences.getPreferences(this);
        final int trialDaysLeft = preferences.getTrialDaysLeft();
        openAreYouSureYouWantToCancelDialog(trialDaysLeft);
    }

    /**
     * replace keeps a single panel in the container. commitAllowingStateLoss avoids the exception
     * that commit throws after the state is saved, and nothing is committed while finishing.
     */
    private void addFragmentView(Fragment fragment) {
        if (!isFinishing()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.accountFragmentContainer, fragment).commitAllowingStateLoss();
        }
    }

    private void showNoAccountDetailsView() {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getNoAccountDetailsDialog(this);
        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogLinkedTextClick() {
                // do nothing
            }

            @Override
            public void onDialogButtonClick() {
                VoicemailsUtility.callCustomerCare(AccountSettingsActivity.this);
            }
        });
        addFragmentView(dialog);
    }

    private void showGetVoicemailToTextSocConflictView() {
        // The button opens the call-care dialog rather than starting an operation, which matches
        // the blocked SOC state.
        showGetVoicemailToTextView(false, new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogLinkedTextClick() {
                // do nothing
            }

            @Override
            public void onDialogButtonClick() {
                openCallCareForChangesDialog();
            }
        });
    }

    /**
     * With callCare the button dials customer care; otherwise it switches to pending and adds the
     * PAID SOC.
     */
    private void showGetVoicemailToTextView(final boolean callCare) {
        showGetVoicemailToTextView(callCare, new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogLinkedTextClick() {
                // do nothing
            }

            @Override
            public void onDialogButtonClick() {
                if (callCare) {
                    VoicemailsUtility.callCustomerCare(AccountSettingsActivity.this);
                } else {
                    setupVisibility(AccountTypeUtils.PENDING);
                    networkOperations.upgradeToPremium();
                }
            }
        });
    }

    /**
     * Every voicemail-to-text panel goes through here, so the listener is set before the fragment
     * is added.
     */
    private void showGetVoicemailToTextView(boolean callCare, SuzySheepDialog.OnDialogActionListener listener) {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getVoicemailToTextDialog(this, callCare);
        dialog.setDialogActionListener(listener);
        addFragmentView(dialog);
    }

    private void showYourAccountProvidesVoicemailToTextView() {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getYourAccountProvidesVoicemailToTextView(this);
        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogLinkedTextClick() {
                openSayItAintSoDialog(true);
            }

            @Override
            public void onDialogButtonClick() {
                // do nothing
            }
        });
        addFragmentView(dialog);
    }

    /**
     * The button dials customer care only when callCare is set; otherwise both actions do nothing.
     */
    private void showYourTrialProvidesVoicemailToTextView(boolean isTrial, final boolean callCare) {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getYourTrialProvidesVoicemailToTextView(this, isTrial, callCare);
        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogLinkedTextClick() {
                // do nothing
            }

            @Override
            public void onDialogButtonClick() {
                if (callCare) {
                    VoicemailsUtility.callCustomerCare(AccountSettingsActivity.this);
                }
            }
        });
        addFragmentView(dialog);
    }

    /**
     * Unlike the panels, these dialogs are shown through fragment.show rather than placed in the
     * container, and they are skipped while finishing.
     */
    void showDialogFragment(SuzySheepDialog fragment) {
        if (!isFinishing()) {
            fragment.show(this);
        }
    }

    private void openCallCareForChangesDialog() {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getCallCareForChangesDialog(this);
        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();
                VoicemailsUtility.callCustomerCare(AccountSettingsActivity.this);
            }

            @Override
            public void onDialogLinkedTextClick() {
                dialog.dismiss();
            }
        });
        showDialogFragment(dialog);
    }

    private void openYouAreAllSetDialog(final int messagResId) {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getYouAreAllSetDialog(this, messagResId);
        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();

            }

            @Override
            public void onDialogLinkedTextClick() {
                dialog.dismiss();

            }
        });
        showDialogFragment(dialog);
    }

    private void openSorryToSeeYouGoDialog(final int messagResId) {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getSorryToSeeYouGoDialog(this, messagResId);
        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();

            }

            @Override
            public void onDialogLinkedTextClick() {
                dialog.dismiss();

            }
        });
        showDialogFragment(dialog);
    }

    /**
     * isPremium only selects the dialog wording passed to the factory. Confirming always removes
     * the PAID SOC.
     */
    private void openSayItAintSoDialog(final boolean isPremium) {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getSayItAintSoDialog(this, isPremium);
        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();
                setupVisibility(AccountTypeUtils.PENDING);
                networkOperations.downgradeFromPremium();
            }

            @Override
            public void onDialogLinkedTextClick() {
                dialog.dismiss();
            }
        });
        showDialogFragment(dialog);
    }

    /**
     * Confirming switches to pending and removes the FREE SOC.
     */
    private void openAreYouSureYouWantToCancelDialog(int remainingDays) {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getAreYouSureYouWantToCancelDialog(this, remainingDays);
        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();
                setupVisibility(AccountTypeUtils.PENDING);
                networkOperations.cancelTrial();
            }

            @Override
            public void onDialogLinkedTextClick() {
                dialog.dismiss();
            }
        });
        showDialogFragment(dialog);
    }

    /**
     * Called by the status receiver. The recorded operation id picks the dialog: START_PREMIUM and
     * START_TRIAL get you-are-all-set, and the two cancel ids get sorry-to-see-you-go.
     */
    @Override
    public void onNetworkOperationSuccess() {
        VVMLog.d("VVM", "AccountSettingsActivity.onNetworkOperationSuccess(): network Operation ID = " + networkOperations.getOperationId());
        if (networkOperations.getOperationId() != null) {
            switch (this.networkOperations.getOperationId()) {
                case START_PREMIUM:
                    openYouAreAllSetDialog(R.string.suzy_sheep_text_SA1_3_2);
                    break;
                case START_TRIAL:
                    openYouAreAllSetDialog(R.string.suzy_sheep_text_SA1_1_2);
                    break;
                case CANCEL_TRIAL:
                    openSorryToSeeYouGoDialog(R.string.suzy_sheep_text_SA1_2_2);
                    break;
                case CANCEL_PREMIUM:
                    openSorryToSeeYouGoDialog(R.string.suzy_sheep_text_SA1_4_2);
                    break;
            }
            // Clearing the id makes later status broadcasts only refresh the screen instead of
            // showing the dialog again.
            networkOperations.operationId = null;
        }
        // Runs even without an operation, so every status broadcast redraws from the latest stored
        // user info.
        refreshViews();
    }

    @Override
    public void onNetworkOperationFailure() {
        VVMLog.d("VVM", "AccountSettingsActivity: Network operation failed!");
        // The toast is followed by refreshViews, which replaces the pending progress view with the
        // panel for the stored account type.
        Toast.makeText(this, CustomerCareStrings.ACCOUNT_SETUP_PROVISIONING_FAILED_UPGRADE_ELIGIBLE_FALSE.getString(this), Toast.LENGTH_LONG).show();
        refreshViews();
    }

    @Override
    public void onNetworkOperationTimeout() {
        VVMLog.d("VVM", "AccountSettingsActivity: Network operation timed out!");
        // Reached when 90000 ms pass without the task finishing. The screen then returns from
        // pending to the stored account type.
        Toast.makeText(this, R.string.sync_voicemails_failed_bg, Toast.LENGTH_LONG).show();
        refreshViews();
    }
}
