/*
 * Drives a settings screen with two rows: voicemail transcripts sent by SMS and sent by email. The
 * rows are filled from Preferences on every resume. Tapping the SMS row flips its box at once,
 * starts one tracked operation in NetworkOperationsHandler (a progress dialog and a 90 s timeout),
 * and asks MailService to send the request. The outcome comes back as a local broadcast to
 * AccountStatusBroadcastReceiver, which ends the operation and puts the old box value back on
 * failure. The email row opens EmailSetupActivity instead. Messages that arrive while paused are
 * held in resultDialogMessage until onResume, and status intents that arrive during activation or
 * deactivation are held until GCM registration finishes.
 */
package com.valsaro.vvm.application.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;
import com.valsaro.vvm.application.VVMSession;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.activity.dialogs.ProgressDialog;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialog;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialogFactory;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.gcm.PushNotificationController;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.receivers.IamConnectionErrorReceiver;
import com.valsaro.vvm.application.service.MailService;

import java.util.HashMap;
import java.util.Map;

/**
 * Lifecycle order matters: onCreate builds mHandler before any receiver can use it, onResume sets
 * mIsActivityRunning before registering receivers, and onPause clears it before unregistering
 * them, which decides whether the account status receiver survives the pause.
 */
public class VoicemailTranscriptionsActivity extends BaseVVMServiceProfileRetryActivity {

    private static final String TAG = VoicemailTranscriptionsActivity.class.getSimpleName();

    /**
     * Row view for the SMS setting; title, summary and checkbox are found inside it by android.R
     * ids, and the row, not the checkbox, receives taps.
     */
    private View vm2smsCheckboxPreference;
    private TextView vm2smsCheckBoxTitle;
    private TextView vm2smsCheckBoxSummary;
    private CheckBox vm2smsCheckBox;
    //Temporary help to keep old value while present new and waiting for result
    private boolean mSendTranscriptAsSMSOldValue;

    private View vm2emailCheckboxPreference;
    private TextView vm2emailCheckBoxTitle;
    private TextView vm2emailCheckBoxSummary;
    private CheckBox vm2emailCheckBox;

    /**
     * Shown only while the email setting is checked, and enabled only when an activated account
     * exists.
     */
    private View emailSettingsView;

    /**
     * The result dialog now on screen; onPause copies its text into resultDialogMessage and
     * dismisses it so onResume can rebuild it.
     */
    private AlertDialog mEnableVVMAlertDialog;
    /**
     * Message waiting to be shown; null or empty means nothing is pending, and showResult clears
     * it after showing.
     */
    private String resultDialogMessage = null;
    // flag set in onPause() and onResume()
    protected boolean mIsActivityRunning;

    /**
     * Created in onCreate, so it posts to the main thread's looper. mCurrentNetworkOpType tracks
     * at most one operation at a time, and NETWORK_OP_TYPE_UNKNOWN means idle.
     */
    private class NetworkOperationsHandler extends Handler {
        private static final int NETWORK_OP_TYPE_UNKNOWN = 0;
        private static final int NETWORK_OP_TYPE_ENABLE_VVM = 1;
        private static final int NETWORK_OP_TYPE_DISABLE_VVM = 2;
        private static final int NETWORK_OP_TYPE_SEND_TRANSCRIPT_AS_SMS = 3;

        /**
         * Posted 90 s after an operation starts; it does not end the operation, it only changes
         * the progress dialog's text.
         */
        static final int MSG_TIMEOUT = 1;

        private int mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;

        private ProgressDialog mProgressDialog;

        /**
         * Lets handleGcmStateAndStoreIntentDirtyHack decide whether status intents must wait for
         * GCM registration.
         */
        boolean isActivatingOrDeactivating() {
            return mCurrentNetworkOpType == NETWORK_OP_TYPE_DISABLE_VVM || mCurrentNetworkOpType == NETWORK_OP_TYPE_ENABLE_VVM;
        }

        /**
         * Checked by unregisterAccountStatusReceiver so the receiver stays registered until a
         * pending result has arrived, even after onPause.
         */
        boolean isANetworkOperationRunning() {
            return mCurrentNetworkOpType != NETWORK_OP_TYPE_UNKNOWN;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    VVMLog.d(TAG, "handleMessage: MSG_TIMEOUT received, setting mProgressDialog message to '" + getString(R.string.ui_timeout_progress_message) + "'");
                    mProgressDialog.setMessage(getString(R.string.ui_timeout_progress_message));
                    break;
            }
        }

        void sendTranscriptAsSmsStarted() {
            VVMLog.d(TAG, "sendTranscriptAsSmsStarted");

            // A second tap while any operation runs returns here, so the first request's progress
            // dialog and timeout stay in effect.
            if(mCurrentNetworkOpType != NETWORK_OP_TYPE_UNKNOWN)
            	return;
  
            showProgressDialog(getString(R.string.sending_request));
            // Set after the dialog is shown. sendTimeoutMessage then starts the 90 s timer for
            // this operation.
            mCurrentNetworkOpType = NETWORK_OP_TYPE_SEND_TRANSCRIPT_AS_SMS;
            sendTimeoutMessage();
        }

        /**
         * Reached through onAccountActivationStatusUpdated. It acts only when the current
         * operation is the SMS request, so activation broadcasts arriving while idle change
         * nothing here.
         */
        private void onSendTranscriptAsSmsCompleted(boolean success) {
            VVMLog.d(TAG, "onSendTranscriptAsSmsCompleted: " + success + " current operation: " + mCurrentNetworkOpType);
            Preferences pref = Preferences.getPreferences(getApplicationContext());
            if (mCurrentNetworkOpType == NETWORK_OP_TYPE_SEND_TRANSCRIPT_AS_SMS) {
                // Reset to idle first: unregisterAccountStatusReceiver below refuses while an
                // operation is running.
                mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
                cancelTimeoutMessages();
                dismissProgressDialog();
                // Only takes effect when the activity is paused; while running, the receiver stays
                // until onPause.
                unregisterAccountStatusReceiver();
                if(!success) {
                    if (VVMSession.isSessionEnded()) {
                        VVMNotification.displayActivationNotification(getApplicationContext(), false, true);
                    }
                    // While paused, the message is kept for onResume rather than shown in a dialog
                    // now.
                    if(!mIsActivityRunning){
                        resultDialogMessage = getString(R.string.request_failed);
                    }else {
                        showResult(getString(R.string.request_failed));
                    }
                    // Restores the pre-tap value. Example: the box was off (old value false), the
                    // tap turned it on, and a failure turns it off again.
                    if (vm2smsCheckBox != null) {
                        vm2smsCheckBox.setChecked(mSendTranscriptAsSMSOldValue);
                    }
                    VVMLog.d("VVM_Analytics", "MailService.java: reportEvent Request SMS transcripts failed");
                    ExternalLogger.logEvent("Request SMS transcripts failed");
                } else {
                    // Only when the session has ended is the stored SMS setting inverted on
                    // success. Example: getTranscriptAsSms true becomes false.
                    if (VVMSession.isSessionEnded()) {
                        VVMNotification.displayActivationNotification(getApplicationContext(), true, true);
                        pref.setTranscriptAsSms(!pref.getTranscriptAsSms());
                    }
                }
            }
        }

        /**
         * Removes any pending timeout first, so only one is ever queued; 90000L is in
         * milliseconds, that is 90 s.
         */
        void sendTimeoutMessage() {
            cancelTimeoutMessages();
            Message msg = Message.obtain();
            msg.what = MSG_TIMEOUT;
            sendMessageDelayed(msg, 90000L);
        }

        void cancelTimeoutMessages() {
            removeMessages(MSG_TIMEOUT);
        }


        /**
         * Dismisses the previous dialog so only one is tracked. With no fragment manager it
         * returns early and leaves mProgressDialog as it was.
         */
        void showProgressDialog(CharSequence message) {

            FragmentManager fm = getSupportFragmentManager();
            if (fm == null) {
                return;
            }


            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = new ProgressDialog();
            mProgressDialog.setMessage(message.toString());
            mProgressDialog.show(fm, mProgressDialog.getTag());
        }

        /**
         * dismissAllowingStateLoss is used because completion can arrive after the activity state
         * is saved, when a plain dismiss would throw.
         */
        void dismissProgressDialog() {
            if (mProgressDialog != null) {
				if(getSupportFragmentManager() != null){
					mProgressDialog.dismissAllowingStateLoss();
				}
                mProgressDialog = null;
            }
        }

        /**
         * Called from onDestroy before unregisterAccountStatusReceiver, so the idle state it sets
         * lets that unregister succeed.
         */
        public void clean() {
            cancelTimeoutMessages();
            dismissProgressDialog();
            mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
        }
    }

    /**
     * Created in onCreate; the receivers and the SMS click handler read it later.
     */
    private NetworkOperationsHandler mHandler;

    private BroadcastReceiver gcmRegistrationReceiver;
    /**
     * The controller whose token handling is stopped in onDestroy; registerGCM and unregisterGCM
     * build their own instances instead.
     */
    private PushNotificationController pushNotificationController;

    /**
     * A new instance is made on every resume and unregistered on every pause.
     */
    private IamConnectionErrorReceiver iamConnectionErrorReceiver;

    /**
     * Broadcast receiver that handles Activate/Deactivate Voicemail requests that have completed.
     */
    private AccountStatusBroadcastReceiver mAccountStatusReceiver = null;

    /**
     * The registration status receiver is registered here for the whole activity lifetime, unlike
     * the receivers that follow resume and pause.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voicemail_transcriptions_screen);

        mHandler = new NetworkOperationsHandler();

        pushNotificationController = new PushNotificationController(this);

        setupGcmRegistrationReceiver();
        setupGcmRegistrationStatusReceiver();

        vm2smsCheckboxPreference = findViewById(R.id.vm2sms_checkbox_preference);
        vm2smsCheckBoxTitle = (TextView) vm2smsCheckboxPreference.findViewById(android.R.id.title);
        vm2smsCheckBoxSummary = (TextView) vm2smsCheckboxPreference.findViewById(android.R.id.summary);
        vm2smsCheckBox = (CheckBox) vm2smsCheckboxPreference.findViewById(android.R.id.checkbox);

        vm2emailCheckboxPreference = findViewById(R.id.vm2email_checkbox_preference);
        vm2emailCheckBoxTitle = (TextView) vm2emailCheckboxPreference.findViewById(android.R.id.title);
        vm2emailCheckBoxSummary = (TextView) vm2emailCheckboxPreference.findViewById(android.R.id.summary);
        vm2emailCheckBox = (CheckBox) vm2emailCheckboxPreference.findViewById(android.R.id.checkbox);

        emailSettingsView = findViewById(R.id.emailSettingsView);

        // Registered with the framework (not LocalBroadcastManager) on the
        // "RegistrationFinishedBroadcast" action and removed in onDestroy.
        registerReceiver(gcmRegistrationStatusReveiver, new IntentFilter("RegistrationFinishedBroadcast"));
    }

    /**
     * mHandler.clean() must run before unregisterAccountStatusReceiver, which does nothing while
     * an operation is marked as running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PushNotificationController.stopHandlingRegistrationToken(pushNotificationController);
        mHandler.clean();
        unregisterAccountStatusReceiver();
        if (gcmRegistrationStatusReveiver != null) {
            unregisterReceiver(gcmRegistrationStatusReveiver);
        }
    }

    @Override
    protected void onPause() {
        VVMLog.d(TAG, "onPause");
        // R.id.message is read from the dialog so its text can be shown again after the pause.
        if (mEnableVVMAlertDialog != null && mEnableVVMAlertDialog.isShowing()) {
            TextView messageTextView = mEnableVVMAlertDialog.findViewById(R.id.message);
            resultDialogMessage = messageTextView.getText().toString();
            mEnableVVMAlertDialog.dismiss();
            mEnableVVMAlertDialog = null;
        }
        // Cleared before unregisterReceivers so unregisterAccountStatusReceiver can remove the
        // account receiver when no operation is running.
        mIsActivityRunning = false;
        super.onPause();
        unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VVMLog.d(TAG, "onResume");
        // Set before showResult can run below, so results that arrive from now on are shown at
        // once.
        mIsActivityRunning = true;
        // Rebinds the state and click listeners every resume, so changes made in other screens,
        // such as EmailSetupActivity, show up here.
        setupCheckBoxes();
        registerReceivers();
        if(!TextUtils.isEmpty(resultDialogMessage)) {
            VVMLog.d(TAG, "onResume: resultDialogMessage is not empty, calling showResult()");
            showResult(resultDialogMessage);
        } else {
            VVMLog.d(TAG, "onResume: resultDialogMessage is empty");
        }
    }

    /**
     * The account receiver may still be registered from before a pause if an operation was
     * running, so it is created only when null, which avoids a second registration. It listens
     * in-process for four actions.
     */
    public void registerReceivers(){
        if (mAccountStatusReceiver == null) {
            mAccountStatusReceiver = new AccountStatusBroadcastReceiver();
            final IntentFilter accountActivationStatusUpdatedFilter = new IntentFilter();
            accountActivationStatusUpdatedFilter.addAction("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED");
            accountActivationStatusUpdatedFilter.addAction("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS_UPDATED");
            accountActivationStatusUpdatedFilter.addAction("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED");
            accountActivationStatusUpdatedFilter.addAction("com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mAccountStatusReceiver, accountActivationStatusUpdatedFilter);
            VVMLog.d(TAG, "Account Status Receiver registered.");
        }

        // The token and IAM receivers are registered on each resume and always unregistered in
        // unregisterReceivers.
        final IntentFilter registrationTokenFilter = new IntentFilter("com.valsaro.vvm.application.gcm.RegistrationTokenBroadcast");
        registerReceiver(gcmRegistrationReceiver, registrationTokenFilter);
        registerIamConnectionErrorReceiver();
    }

    private void registerIamConnectionErrorReceiver() {
        iamConnectionErrorReceiver = new IamConnectionErrorReceiver(this);
        final IntentFilter filter = new IntentFilter("com.valsaro.vvm.intent.action.IAM_CONNECTION_PROBLEMS");
        registerReceiver(iamConnectionErrorReceiver, filter);
    }

    private BroadcastReceiver gcmRegistrationStatusReveiver;

    /**
     * When GCM registration finishes, replays the intent that
     * handleGcmStateAndStoreIntentDirtyHack stored. If none is stored, processAccountStatusIntent
     * returns at once on null.
     */
    private void setupGcmRegistrationStatusReceiver() {
        gcmRegistrationStatusReveiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (mHandler == null) {
                    return;
                }

                // If the account receiver was dropped during a pause with no operation running,
                // the stored intent is not processed here.
                if (mAccountStatusReceiver != null) {
                    mAccountStatusReceiver.processAccountStatusIntent(accountStatusIntent);
                }
            }
        };

    }

    /**
     * Passes the "RegistrationToken" extra to the controller created in onCreate, together with
     * this activity.
     */
    private void setupGcmRegistrationReceiver() {
        gcmRegistrationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String registrationToken = intent.getStringExtra("RegistrationToken");

                pushNotificationController.handleRegistrationToken(VoicemailTranscriptionsActivity.this,
                        registrationToken);

                VVMLog.d("VVM", "Registration token received");
            }
        };
    }

    /**
     * The account receiver is only removed when unregisterAccountStatusReceiver's conditions hold,
     * so it can outlive this call.
     */
    public void unregisterReceivers() {
        unregisterAccountStatusReceiver();
        unregisterReceiver(gcmRegistrationReceiver);
        unregisterReceiver(iamConnectionErrorReceiver);
    }

    public void unregisterAccountStatusReceiver() {
        // All three must hold. Example: paused while an SMS request is pending keeps the receiver;
        // the completion then resets the operation and calls this again, which removes it.
        if (mAccountStatusReceiver != null && !mHandler.isANetworkOperationRunning() && !mIsActivityRunning) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mAccountStatusReceiver);
            mAccountStatusReceiver = null;
            VVMLog.d(TAG, "Account Status Receiver unregistered.");
        }
    }

    /**
     * Account status received broadcast receiver
     */
    private class AccountStatusBroadcastReceiver extends BroadcastReceiver {

        /**
         * Intents without an action are ignored; the rest go through the GCM deferral check before
         * being processed.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (handleGcmStateAndStoreIntentDirtyHack(intent)) {
                processAccountStatusIntent(intent);
            }

        }

        /**
         * Also called by the registration status receiver with the stored intent.
         * DEACTIVATION_STATUS_UPDATED matches no branch and is ignored here.
         */
        protected void processAccountStatusIntent(final Intent intent) {
            if (intent == null)
                return;

            final String action = intent.getAction();

            VVMLog.d(TAG, "AccountStatusBroadcastReceiver: " + action);
            if ("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED".equals(action)) {
                // The extra defaults to false, so a broadcast without it counts as a failure.
                final boolean success = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.ACTIVATION_STATUS", false);
                onAccountActivationStatusUpdated(success);
            } else if ("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED".equals(action)
                    || "com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED".equals(action)) {
                refreshPreferences();
            }

        }
    }

    /**
     * Opens email setup in EDIT mode, unlike the row tap, which asks it to ENABLE or DISABLE.
     */
    @SuppressWarnings("unused")
    public void onEmailSettingsClick(View v) {
        Intent intent = new Intent(this, com.valsaro.vvm.application.activity.EmailSetupActivity.class);
        intent.putExtra("com.valsaro.vvm.intent.extra.EMAIL_SETUP_ACTION", EmailSetupActivity.AutoAction.EDIT);
        startActivity(intent);
    }

    /**
     * Last status intent kept during activation or deactivation; each new one replaces it.
     */
    private Intent accountStatusIntent;

    /**
     * While an activation or deactivation is running, stores the intent and (un)registers GCM first;
     * the stored intent is processed once the GCM registration has finished.
     * Returns true if the intent should be processed right away.
     */
    private boolean handleGcmStateAndStoreIntentDirtyHack(final Intent intent){
        // Example: during ENABLE or DISABLE, ACTIVATION_STATUS_UPDATED is stored, GCM registration
        // is forced, and false defers it. SUBSCRIBE_USER_COMPLETED is stored too but returns true,
        // so it is also handled now.
        if(mHandler != null && mHandler.isActivatingOrDeactivating()){
            accountStatusIntent = intent;
            String action  = intent.getAction();
            if("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED".equals(action)){
                registerGCM();
            } else if ("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS_UPDATED".equals(action)){
                unregisterGCM();
            } else {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Forces a registration update even when the token is unchanged, which leads to the status
     * broadcast that replays the stored intent.
     */
    private void registerGCM(){
        new PushNotificationController(this).forceRegistrationIdUpdateEvenWithSameToken();
    }
    private void unregisterGCM(){
        new PushNotificationController(this).unregisterGCM();
    }

    /**
     * Runs on every resume and replaces both click listeners. The checkboxes are made
     * non-focusable and non-clickable so only the row handles taps, and the state goes through the
     * row handler's checks.
     */
    private void setupCheckBoxes() {

        boolean accountExistsAndActivated = Account.isAccountExistsAndActivated(this);
        final Preferences pref = Preferences.getPreferences(getApplicationContext());
        final VoicemailTranscriptionsActivity activity = this;

        vm2smsCheckBoxTitle.setText(getString(R.string.vvm_transcription_as_sms));
        vm2smsCheckBoxSummary.setText(getString(R.string.vvm_transcription_as_sms_help_text));

        vm2emailCheckBoxTitle.setText(getString(R.string.vvm_transcription_as_email));
        vm2emailCheckBoxSummary.setText(getString(R.string.vvm_transcription_as_email_help_text));

        vm2smsCheckBox.setFocusable(false);
        vm2smsCheckBox.setClickable(false);
        vm2emailCheckBox.setFocusable(false);
        vm2emailCheckBox.setClickable(false);

        // Both must hold. Example: not PVM-subscribed but getTranscriptAsSms true leaves the box
        // unchecked.
        boolean vm2TValue = pref.isPVMSubscribed() && pref.getTranscriptAsSms();
        vm2smsCheckboxPreference.setEnabled(accountExistsAndActivated);
        vm2smsCheckBox.setChecked(vm2TValue);

        // Checks run in order: fallback flow, subscription, SIM state, then the toggle,
        // permissions and request. Ineligible users never see the box flip.
        InstrumentationCallbacks.setOnClickListenerCalled(vm2smsCheckboxPreference, v -> {
            //$$Start: Fallback Flow controls interruption
            if (VMASFallbackFlowController.getInstance(activity).isFallbackFlowType()) {
                VVMLog.d("VVM", "vm2smsCheckboxPreference.onClick(): changes for MF account type are NOT allowed!");
                showFallbackFlowSettingsLimitationsDialog();
                return;
            }
            //$$End: Fallback Flow controls interruption

            //$$Start: SUZY_SHEEP FLOW for VM2TranscriptionPreference
            if (!pref.isPVMSubscribed()) {
                // The SMS row also needs VM2T_SUBSCRIPTION_ENABLED to offer the upgrade; otherwise
                // the not-eligible dialog is shown even to eligible users.
                if (VVM.VM2T_SUBSCRIPTION_ENABLED && pref.isUserUpgradeEligible())
                    showEligibleForSubscriptionsDialog();
                else
                    showNotEligibleForSubscriptionsDialog();
                return;
            }

            //$$End: SUZY_SHEEP FLOW

            if(!pref.isSimStateReady()) {
                // SIM not ready: the box is not toggled; the error is recorded and the rows are
                // refreshed.
                showResult(getString(R.string.activation_message_sms_no_service));
                pref.setLatestActivationErrorName(VVM.ErrorMessages.SMS_NO_SERVICE, "Generic");
                refreshPreferences();
                return;
            }

            // Flipped straight away so the tap is seen at once; the old value is recorded only
            // after the permission checks pass.
            boolean vm2TNewValue = !vm2smsCheckBox.isChecked();
            VVMLog.d("VVM", "vm2smsCheckboxPreference.onClick(" + vm2TNewValue + ")");
            vm2smsCheckBox.setChecked(vm2TNewValue);

            // Permissions are checked only when pref.isMVVMReady() is false. SEND_SMS is checked
            // before READ_PHONE_STATE, so each tap reports only the first missing one.
            if(!pref.isMVVMReady()) {
                PermissionHandler permissionHandler = PermissionHandler.getInstance();

                if (!permissionHandler.isPermissionGranted(Manifest.permission.SEND_SMS)) {
                    VVMLog.d(TAG, "Critical permission SEND_SMS not granted");
                    permissionHandler.broadcastPermissionMissing(Manifest.permission.SEND_SMS);
                    return;
                }

                if (!permissionHandler.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                    VVMLog.d(TAG, "Critical permission READ_PHONE_STATE not granted");
                    permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE);
                    return;
                }
            }

            // Example: the box went from off to on, so vm2TNewValue is true and the stored old
            // value is false, the one restored on failure.
            mSendTranscriptAsSMSOldValue = !vm2TNewValue;

            // send request if not already sending
            mHandler.sendTranscriptAsSmsStarted();

            // The cause is recorded before the request is sent. In this class the operation ends
            // only when an ACTIVATION_STATUS_UPDATED broadcast arrives, or when the activity is
            // destroyed.
            pref.setSmsSource("user toggled send as SMS");
            MailService.actionRequestToSendTranscriptAsSMS(activity);

            Map<String, String> params = new HashMap<>();
            // Logs the state before the tap; "ON" means the user is turning SMS transcripts off.
            params.put("Original SMS Status", mSendTranscriptAsSMSOldValue ? "ON" : "OFF");
            VVMLog.d("VVM_Analytics", "TranscriptionsSettingsActivity.java: Click on SMS setting "+params);
            ExternalLogger.logEvent("Click on SMS setting", params);
        });

        // VM2E setting value
        if (VVM.VM2E_SUBSCRIPTION_ENABLED) {
            // Like the SMS box, it is checked only when both subscription and setting are on, and
            // the email settings view follows it.
            boolean vm2EValue = pref.isPVMSubscribed() && pref.isVm2eEnabled();
            vm2emailCheckboxPreference.setEnabled(accountExistsAndActivated);
            vm2emailCheckBox.setChecked(vm2EValue);
            updateEmailSettingsView(vm2EValue, accountExistsAndActivated);

            InstrumentationCallbacks.setOnClickListenerCalled(vm2emailCheckboxPreference, v -> {
                //$$Start: Fallback Flow controls interruption
                if (VMASFallbackFlowController.getInstance(activity).isFallbackFlowType()) {
                    VVMLog.d("VVM", "vm2emailCheckboxPreference.onClick(): changes for MF account type are NOT allowed!");
                    showFallbackFlowSettingsLimitationsDialog();
                    return;
                }
                //$$End: Fallback Flow controls interruption

                //$$Start: SUZY_SHEEP FLOW for VM2EmailPreference
                if (!pref.isPVMSubscribed()) {
                    // The same dialogs as the SMS row, but with no VM2T flag check; this listener
                    // exists only when VM2E_SUBSCRIPTION_ENABLED.
                    if (!pref.isUserUpgradeEligible())
                        showNotEligibleForSubscriptionsDialog();
                    else
                        showEligibleForSubscriptionsDialog();
                    return;
                }

                //$$End: SUZY_SHEEP FLOW

                Intent intent = new Intent(activity, com.valsaro.vvm.application.activity.EmailSetupActivity.class);
                // The action comes from the stored setting, not the box, and the box is not
                // flipped here. Example: isVm2eEnabled true sends DISABLE. The new state is read
                // again on the next resume.
                intent.putExtra("com.valsaro.vvm.intent.extra.EMAIL_SETUP_ACTION",
                        (pref.isVm2eEnabled() ? EmailSetupActivity.AutoAction.DISABLE
                                : EmailSetupActivity.AutoAction.ENABLE));
                startActivity(intent);
            });
        }

        // Runs last, so its rules (unsubscribed SMS off, email through mockSendAsEmailState,
        // visibility flags) override the values set above.
        refreshPreferences();
    }

    /**
     * Called on setup, from the result dialog's button, on SIM errors, on subscribe/unsubscribe
     * broadcasts and on activation results. It never turns the SMS box on, so a tap's new value
     * survives while the request runs.
     */
    private void refreshPreferences() {
        boolean accountExistsAndActivated = Account.isAccountExistsAndActivated(this);
        Preferences pref = Preferences.getPreferences(getApplicationContext());
        if (vm2smsCheckboxPreference == null || vm2emailCheckboxPreference == null)
            return;

        // The rows are enabled only for an activated account, re-evaluated each call.
        vm2smsCheckboxPreference.setEnabled(accountExistsAndActivated);
        vm2emailCheckboxPreference.setEnabled(accountExistsAndActivated);

        if (!pref.isPVMSubscribed()) {
            vm2smsCheckBox.setChecked(false);
        }

        vm2emailCheckBox.setChecked(pref.isPVMSubscribed() && pref.isVm2eEnabled());

        // Must follow the email box update, since it takes the box's current value as input.
        mockSendAsEmailState();

        boolean vm2TSettingsVisible = VVM.VM2T_SUBSCRIPTION_ENABLED;
        // Example: VM2T_SUBSCRIPTION_ENABLED false but a premium paid user keeps the box visible.
        // Only the checkbox is hidden, not the SMS row.
        vm2TSettingsVisible = (vm2TSettingsVisible || pref.isPremiumPaidUser());
        vm2smsCheckBox.setVisibility(vm2TSettingsVisible ? View.VISIBLE : View.GONE);

        // With the VM2E flag off, the email row and the email settings view are both hidden.
        if (!VVM.VM2E_SUBSCRIPTION_ENABLED) {
            vm2emailCheckboxPreference.setVisibility(View.GONE);
            updateEmailSettingsView(false, accountExistsAndActivated);
        }
    }

    private void updateEmailSettingsView(boolean visible, boolean enabled){
        emailSettingsView.setEnabled(enabled);
        emailSettingsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Null or empty messages are ignored. The primary button refreshes the rows, there is no
     * secondary button, and the pending message is cleared once shown.
     */
    private void showResult(String message) {
        if(!TextUtils.isEmpty(message)) {
            VVMLog.d(TAG, "showResult: showing dialog with message '" + message + "'");
            final VoicemailTranscriptionsActivity activity = this;
            mEnableVVMAlertDialog = new ConfirmationDialogBuilder(this).setMessage(message)
                    .setPrimaryButtonClickListener(() -> activity.refreshPreferences()).setShowSecondaryButton(false)
                    .create();
            mEnableVVMAlertDialog.show();
            resultDialogMessage = null;
            VVMLog.d(TAG, "showResult: resultDialogMessage set to null");
        }
    }
    
    /**
     * Replaces the email box's state with the value getVM2T returns when given the current state.
     */
    private void mockSendAsEmailState() {
        if(vm2emailCheckboxPreference != null) {
            boolean currentSendAsEmailState = vm2emailCheckBox.isChecked();
            boolean mockPremiumEmailState = ConfigProviderManager.getInstance().getVM2T(currentSendAsEmailState);
            vm2emailCheckBox.setChecked(mockPremiumEmailState);
        }
    }

    private void showNotEligibleForSubscriptionsDialog() {
        // The view callback calls customer care; the button only dismisses and the linked text
        // does nothing.
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance().getNotEligibleForSubscriptionsDialog(this, view -> {VoicemailsUtility.callCustomerCare(this);});

        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onDialogLinkedTextClick() {
            }
        });

        dialog.show(this);
    }

    private void showEligibleForSubscriptionsDialog() {
        final SuzySheepDialog dialog = SuzySheepDialogFactory.getInstance()
                .getEligibleForSubscriptionsDialog(this);

        dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                // Opens account settings before dismissing, so the user can act on the upgrade
                // offer.
                startActivity(new Intent(VoicemailTranscriptionsActivity.this, AccountSettingsActivity.class));
                dialog.dismiss();
            }

            @Override
            public void onDialogLinkedTextClick() {
                dialog.dismiss();
            }
        });

        dialog.show(this);
    }

    /**
     * The rows are refreshed before the SMS completion, so the restored box value on failure is
     * the last change made.
     */
    private void onAccountActivationStatusUpdated(boolean success){
        VVMLog.d(TAG,"onAccountActivationStatusUpdated: activated = " + success);

        refreshPreferences();

        mHandler.onSendTranscriptAsSmsCompleted(success);
    }

    /**
     * Shown for fallback-flow accounts, which cannot change either setting here. The button
     * dismisses and calls customer care; the linked text only dismisses.
     */
    private void showFallbackFlowSettingsLimitationsDialog() {
        SuzySheepDialog d = SuzySheepDialogFactory.getInstance().getCallCareForChangesDialog(this);
        final SuzySheepDialog dialog = d;
        d.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
            @Override
            public void onDialogButtonClick() {
                dialog.dismiss();
                VoicemailsUtility.callCustomerCare(VoicemailTranscriptionsActivity.this);
            }

            @Override
            public void onDialogLinkedTextClick() {
                dialog.dismiss();
            }
        });
        d.show(this);
    }
}
