/*
 * Runs the line's account requests as a small state machine. An entry point first checks that no
 * request or initial status check is running. startRequest then stores the request and arms the
 * response timeout, and the flow sends its message. An onStatus call or the timeout ends the
 * request through finishActivation or finishDeactivation, which report the result and reset the
 * state. The in-progress flags live on the singleton and are copied over when getInstance swaps
 * managers. Alarms use fixed request codes, so scheduling again replaces an alarm and cancelling
 * removes it. User status checks are throttled by a time limit and retried through a RetryPolicy.
 */
package com.valsaro.vvm.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.devconfig.DeviceConfig;
import com.valsaro.vvm.application.connectivity.Connectivity;
import com.valsaro.vvm.application.myaccount.AddRemoveSocRequest;
import com.valsaro.vvm.application.myaccount.MyAccountService;
import com.valsaro.vvm.application.myaccount.RetryPolicy;
import com.valsaro.vvm.application.myaccount.UserInfo;
import com.valsaro.vvm.application.nms.NMSAccountManager;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackAccountManager;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.DisabledHexCodeHandler;
import com.valsaro.vvm.application.preferences.HexErrorCodeGenerator;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.sms.SmsContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Manages the Visual Voicemail account of the line: activation, deactivation, the switch of the
 * transcript-as-SMS setting, the new-user tutorial (NUT) closing, and the user's VM2T subscription
 * (user status check, SOC changes, trial notifications).
 *
 * This base class carries the legacy flow: requests are sent as data SMS (SmsController) and the
 * carrier answers with a STATUS SMS, which SmsController turns into the account's new state and a
 * status code for MailService, which calls back onStatusNew/Ready/Unknown/Provisioned/Blocked/
 * Error/SimSwap. NMSAccountManager overrides activate/deactivate/doActivate/doDeactivate with the
 * NMS VVMServiceProfile flow and reports through the same onStatus methods.
 *
 * A request (AccountRequestType) is stored in Preferences while it runs: SmsController drops a
 * STATUS SMS that arrives while no request runs. A request ends with one of the onStatus calls or
 * with the SMS response timeout.
 */
public abstract class AccountManager extends AccountStatus {
    private static final String TAG = "VVM_AccountManager";

    public enum AccountRequestType {
        None, Create, Activate, TurnOnOffTranscript
    }

    /**
     * Used when the device config has no SMS response timeout: the time the setup screens wait.
     */
    private static final long DEFAULT_SMS_RESPONSE_TIMEOUT = VVMConstants.UI_RESPONSE_TIMEOUT;
    /**
     * Used when the device config has no limit: user status checks closer together are skipped.
     */
    private static final long DEFAULT_USER_STATUS_CHECK_TIME_LIMIT = TimeUnit.HOURS.toMillis(1);
    /**
     * A failed reactivation of an activated line is tried again after this delay.
     */
    private static final long ACTIVATION_RETRY_DELAY = TimeUnit.HOURS.toMillis(1);

    // request codes of the alarms
    private static final int ALARM_SMS_RESPONSE_TIMEOUT = 5001;
    /**
     * Each alarm kind has its own request code, so its PendingIntent never collides with the
     * others and can be cancelled on its own.
     */
    private static final int ALARM_ACTIVATION_RETRY = 5002;
    private static final int ALARM_USER_STATUS_RETRY = 5003;
    private static final int ALARM_TRIAL_NOTIFICATION = 5004;

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static AccountManager sInstance;
    /**
     * Retries of a failed user status check; null while no check failed.
     */
    private static RetryPolicy sUserStatusRetryPolicy;

    /**
     * False from startRequest until onResetAccountRequestType. While it is false, the entry points
     * refuse or ignore new requests.
     */
    protected boolean mIsLastAccountRequestCompleted = true;
    /**
     * The running request, or None when idle.
     */
    protected AccountRequestType mRequestType;

    /**
     * Set while the initial STATUS SMS of a new account in the fallback flow waits for its reply.
     * It blocks the other entry points just as a running request does.
     */
    private boolean mInitialStatusCheckInProgress;
    /**
     * Makes activateAccount skip the initial status check once. It is cleared as soon as the
     * activation proceeds or the request resets.
     */
    private boolean mInitialActivationStatusForce;
    /**
     * Tells the onStatus methods to finish a deactivation rather than an activation, since
     * deactivateAccount stores its request as Activate.
     */
    private boolean mDeactivationInProgress;
    /**
     * Marks an Activate request started by addVvmSoc. finishActivation then reports it through
     * onAddVvmSocCompleted, and onStatusProvisioned does not queue addVvmSoc again.
     */
    private boolean mAddVvmSocInProgress;
    /**
     * The NUTListener acts only while this is set, so a close result that nobody waits for is
     * ignored.
     */
    private boolean mWaitingForNUTClosed;
    /**
     * Created and registered lazily, once, by the first readyForNUTClosed call.
     */
    private MessagingListener mNUTListener;

    public AccountManager(Context context) {
        super(context);
        // A request stored by an earlier process is kept, so its late STATUS SMS is still taken,
        // but it no longer blocks new requests.
        mRequestType = Preferences.getPreferences(mAppContext).getAccountRequestType();
    }

    /**
     * Picks the manager of the current flow the way MessagingController.getInstance picks its
     * controller: the VMAS fallback manager in the fallback flow, the NMS manager otherwise. The
     * instance is replaced when the flow changes; the state of a running request is carried over.
     */
    public static synchronized AccountManager getInstance(Context context) {
        // Prefers the application context, so the long-lived singleton does not hold an Activity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AccountManager previous = sInstance;
        // The flow type is checked on every call, so the first call after a flow change returns a
        // manager of the other kind.
        if (VMASFallbackFlowController.getInstance(appContext).isFallbackFlowType()) {
            if (!(sInstance instanceof VMASFallbackAccountManager)) {
                sInstance = new VMASFallbackAccountManager(appContext);
                VVMLog.d(TAG, "using the VMAS fallback account manager");
            }
        } else if (!(sInstance instanceof NMSAccountManager)) {
            sInstance = new NMSAccountManager(appContext);
            VVMLog.d(TAG, "using the NMS account manager");
        }
        // State is copied only on a real replacement. The first creation and calls within the same
        // flow leave it as it is.
        if (previous != null && previous != sInstance) {
            sInstance.takeOverState(previous);
        }
        return sInstance;
    }

    private void takeOverState(AccountManager previous) {
        mIsLastAccountRequestCompleted = previous.mIsLastAccountRequestCompleted;
        mRequestType = previous.mRequestType;
        mInitialStatusCheckInProgress = previous.mInitialStatusCheckInProgress;
        mInitialActivationStatusForce = previous.mInitialActivationStatusForce;
        mDeactivationInProgress = previous.mDeactivationInProgress;
        mAddVvmSocInProgress = previous.mAddVvmSocInProgress;
        mWaitingForNUTClosed = previous.mWaitingForNUTClosed;
        // Clearing the flag on the old manager keeps its NUTListener, which stays registered, from
        // acting on a close result that the new manager now owns.
        previous.mWaitingForNUTClosed = false;
    }

    // VM2E, implemented by the flows

    /**
     * Switches voicemail-to-email and sets its addresses on the server.
     *
     * @return true when the server took the change
     */
    public abstract boolean putVM2EmailStatus(boolean isVM2EActive, ArrayList<String> emailList);

    /**
     * Reads the voicemail-to-email state from the server into Preferences.
     */
    public abstract void requestGetVM2EmailStatus(boolean isRetry);

    protected void updateVM2EEnabled(boolean isVM2EEnabled) {
        Preferences.getPreferences(mAppContext).setIsVm2eEnabled(isVM2EEnabled);
    }

    /**
     * The addresses the server took become the stored ones; the pending ones are done.
     */
    protected void updateVM2EAddresses(ArrayList<String> emails) {
        Preferences preferences = Preferences.getPreferences(mAppContext);
        preferences.setVm2eAddresses(emails);
        preferences.setPendingVm2eAddresses(null);
    }

    // entry points

    /**
     * Activates VVM for the line: Create when no account exists yet, Activate for the existing
     * account. In the fallback flow a new account first asks the carrier for its status (STATUS
     * SMS); SmsController then calls activate() when the reply arrives, unless the activation was
     * forced by the user (setInitialActivationStatusForce).
     */
    public void activateAccount() {
        VVMLog.d(TAG, "activateAccount");
        // The reply to the initial check drives activate(), so starting another activation now
        // would only duplicate it.
        if (mInitialStatusCheckInProgress) {
            VVMLog.d(TAG, "activateAccount: initial status check in progress, activation follows its reply");
            return;
        }
        if (!mIsLastAccountRequestCompleted) {
            VVMLog.d(TAG, "activateAccount: ignored, request " + mRequestType + " still running");
            return;
        }
        Preferences preferences = Preferences.getPreferences(mAppContext);
        // Example: on a first setup with no default account this gives Create; later calls give
        // Activate.
        AccountRequestType requestType = Account.getDefaultAccount(mAppContext) == null
                ? AccountRequestType.Create : AccountRequestType.Activate;
        startRequest(requestType);
        // A manual activation replaces any pending hourly retry.
        cancelScheduleActivationRetry();

        // All four must hold: a new account, no activation forced by the user, no pending MSISDN
        // check (activate() sends its own STATUS then), and the fallback flow.
        if (requestType == AccountRequestType.Create && !mInitialActivationStatusForce
                && !preferences.isMsisdnCheckNeeded()
                && VMASFallbackFlowController.getInstance(mAppContext).isFallbackFlowType()) {
            VVMLog.d(TAG, "activateAccount: initial status check");
            mInitialStatusCheckInProgress = true;
            sendSms(SmsContract.PrefixValue.STATUS);
            return;
        }
        // The force flag covers a single activation only.
        mInitialActivationStatusForce = false;
        activate();
    }

    public void deactivateAccount() {
        VVMLog.d(TAG, "deactivateAccount");
        // Unlike the other entry points, a refusal is reported, so the waiting screen gets a
        // failed result instead of nothing.
        if (!mIsLastAccountRequestCompleted || mInitialStatusCheckInProgress) {
            VVMLog.d(TAG, "deactivateAccount: refused, request " + mRequestType + " still running");
            onAccountDeactivationStatusUpdated(false);
            return;
        }
        // Kept as an account request so that the carrier's STATUS reply is taken.
        startRequest(AccountRequestType.Activate);
        // Must be set after startRequest, which clears it; only then do the onStatus methods route
        // the reply to finishDeactivation.
        mDeactivationInProgress = true;
        cancelScheduleActivationRetry();
        deactivate();
    }

    /**
     * Switches sending transcripts as SMS by activating again with the other device type (legacy)
     * or by setting SMSDirectLink in the profile (NMS).
     */
    public void activateToTurnOnOffTranscriptAsSMS() {
        VVMLog.d(TAG, "activateToTurnOnOffTranscriptAsSMS");
        if (!mIsLastAccountRequestCompleted || mInitialStatusCheckInProgress) {
            VVMLog.d(TAG, "activateToTurnOnOffTranscriptAsSMS: ignored, request " + mRequestType + " still running");
            return;
        }
        startRequest(AccountRequestType.TurnOnOffTranscript);
        activate();
    }

    /**
     * Activates VVM for a line that is provisioned but not active (status P); the result is
     * reported as "add VVM SOC completed".
     */
    public void addVvmSoc() {
        VVMLog.d(TAG, "addVvmSoc");
        if (!mIsLastAccountRequestCompleted || mInitialStatusCheckInProgress) {
            VVMLog.d(TAG, "addVvmSoc: ignored, request " + mRequestType + " still running");
            return;
        }
        startRequest(AccountRequestType.Activate);
        // Set after startRequest for the same reason: startRequest clears this flag.
        mAddVvmSocInProgress = true;
        activate();
    }

    /**
     * Called right before the NUT is closed: the NUT closing moves the account from new user (N)
     * to ready (R).
     */
    public void readyForNUTClosed() {
        VVMLog.d(TAG, "readyForNUTClosed");
        // The listener is added only once, however often the NUT is closed.
        if (mNUTListener == null) {
            mNUTListener = new NUTListener();
            MessagingControllerListeners.addListener(mNUTListener);
        }
        mWaitingForNUTClosed = true;
        // A running request is not restarted; the flag alone lets the listener finish it.
        if (mIsLastAccountRequestCompleted && !mInitialStatusCheckInProgress) {
            // The carrier may confirm the closing with a STATUS SMS.
            startRequest(AccountRequestType.Activate);
        }
    }

    /**
     * Completes the wait started by readyForNUTClosed. On success the account is stored as R and
     * the ready path runs; on failure the request only ends.
     */
    private class NUTListener extends MessagingListener {
        @Override
        public void closeNUTCompleted(Account account) {
            if (!mWaitingForNUTClosed) {
                return;
            }
            mWaitingForNUTClosed = false;
            VVMLog.d(TAG, "NUT closed, account is ready");
            if (account != null) {
                account.setProvisionStatus(Account.ProvisionStatus.R);
                account.save(Preferences.getPreferences(mAppContext));
            }
            // Runs even with a null account, so the request ends either way.
            onStatusReady();
        }

        @Override
        public void closeNUTFailed(Account account, String error) {
            if (!mWaitingForNUTClosed) {
                return;
            }
            mWaitingForNUTClosed = false;
            VVMLog.d(TAG, "closing NUT failed: " + error);
            // No error is reported to listeners; the request just ends and new requests are taken
            // again.
            onResetAccountRequestType();
        }
    }

    // legacy flow (SMS)

    /**
     * Legacy activation: sends the ACTIVATE SMS, or a STATUS SMS when the MSISDN of a new SIM has
     * to be checked (the reply carries the line's MSISDN).
     */
    protected void activate() {
        VVMLog.d(TAG, "activate (SMS), request " + mRequestType);
        if (Preferences.getPreferences(mAppContext).isMsisdnCheckNeeded()) {
            sendSms(SmsContract.PrefixValue.STATUS);
        } else {
            sendSms(SmsContract.PrefixValue.ACTIVATE);
        }
    }

    /**
     * Sends ACTIVATE unconditionally, without the MSISDN check that activate() makes.
     */
    protected void doActivate() {
        VVMLog.d(TAG, "doActivate (SMS)");
        sendSms(SmsContract.PrefixValue.ACTIVATE);
    }

    /**
     * The legacy flow has no step before the actual deactivation, so it goes straight to
     * doDeactivate; subclasses can override either step.
     */
    protected void deactivate() {
        VVMLog.d(TAG, "deactivate (SMS)");
        doDeactivate();
    }

    protected void doDeactivate() {
        VVMLog.d(TAG, "doDeactivate (SMS)");
        sendSms(SmsContract.PrefixValue.DEACTIVATE);
    }

    /**
     * Turns VVM off on the device when it may not run here (carrier package incompatible): the
     * account is deactivated, the carrier is told with a DISABLE SMS, and the request ends.
     */
    protected void doDisableVVM() {
        VVMLog.d(TAG, "doDisableVVM");
        Account account = Account.getDefaultAccount(mAppContext);
        if (account != null) {
            account.setActivated(false);
            account.save(Preferences.getPreferences(mAppContext));
        }
        // Both alarms are dropped first, so neither a timeout nor a retry can start VVM again
        // after the disable.
        cancelScheduleSmsResponseTimeout();
        cancelScheduleActivationRetry();
        // No response timeout is armed, since no reply is awaited; the outcome is only logged.
        new SmsController().sendSms(SmsContract.PrefixValue.DISABLE_KEY_VVM, mAppContext, new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                VVMLog.d(TAG, "DISABLE SMS sent");
            }

            @Override
            public void onException(Exception e) {
                VVMLog.w(TAG, "DISABLE SMS not sent", e);
            }
        });
        // The disabled state is reported at once, without waiting for the SMS to be sent.
        onAccountEnablementStatusUpdated(false);
        onResetAccountRequestType();
    }

    /**
     * Arms the response timeout before sending. onResult only logs; the request stays open until
     * an onStatus call or the timeout.
     */
    private void sendSms(final SmsContract.PrefixValue prefix) {
        scheduleSmsResponseTimeout();
        new SmsController().sendSms(prefix, mAppContext, new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                VVMLog.d(TAG, prefix + " SMS sent, waiting for the STATUS reply");
            }

            @Override
            public void onException(Exception e) {
                VVMLog.w(TAG, prefix + " SMS not sent", e);
                cancelScheduleSmsResponseTimeout();
                Preferences preferences = Preferences.getPreferences(mAppContext);
                // Recorded before onStatusError, so the failure report of reportActivationResult
                // can carry this error name.
                preferences.setLatestActivationErrorName(VVM.ErrorMessages.SMS_NO_SERVICE, "Generic");
                if (!mDeactivationInProgress) {
                    // RUN_PENDING_SMS_COMMANDS activates again once the SIM can send.
                    preferences.setAccountActivationPending(true);
                }
                mInitialStatusCheckInProgress = false;
                onStatusError();
            }
        });
    }

    public boolean isInitialStatusCheckInProgress() {
        return mInitialStatusCheckInProgress;
    }

    /**
     * Called by SmsController when the reply to the initial STATUS SMS arrived, right before it
     * calls activate().
     */
    public void resetInitialStatusCheckFlag() {
        mInitialStatusCheckInProgress = false;
        mInitialActivationStatusForce = false;
    }

    /**
     * A forced activation (the user asked for it) skips the initial status check.
     */
    public void setInitialActivationStatusForce(boolean force) {
        mInitialActivationStatusForce = force;
    }

    public void setIsLastAccountRequestCompleted(boolean completed) {
        mIsLastAccountRequestCompleted = completed;
    }

    /**
     * Forgets the running request and its alarms; used when the activation starts over.
     */
    public void resetActivationProcess() {
        VVMLog.d(TAG, "resetActivationProcess");
        // The alarms go first, so no timeout or retry fires for the abandoned request.
        cancelScheduleSmsResponseTimeout();
        cancelScheduleActivationRetry();
        mDeactivationInProgress = false;
        mAddVvmSocInProgress = false;
        mWaitingForNUTClosed = false;
        onResetAccountRequestType();
    }

    /**
     * Ends the running request: no request type is stored any more and new requests are taken.
     */
    protected void onResetAccountRequestType() {
        // Clears the in-memory state, which guards the entry points, and the stored state, which a
        // later process reads. mDeactivationInProgress, mAddVvmSocInProgress and
        // mWaitingForNUTClosed are left alone; callers that abandon a request clear those
        // themselves.
        mRequestType = AccountRequestType.None;
        mIsLastAccountRequestCompleted = true;
        mInitialStatusCheckInProgress = false;
        mInitialActivationStatusForce = false;
        Preferences preferences = Preferences.getPreferences(mAppContext);
        preferences.setAccountRequestType(AccountRequestType.None);
        preferences.setAccountRequestInProgress(false);
    }

    private void startRequest(AccountRequestType requestType) {
        VVMLog.d(TAG, "start request " + requestType);
        mRequestType = requestType;
        mIsLastAccountRequestCompleted = false;
        // Because both flags are cleared here, callers that need them must set them after this
        // call.
        mDeactivationInProgress = false;
        mAddVvmSocInProgress = false;
        Preferences preferences = Preferences.getPreferences(mAppContext);
        preferences.setAccountRequestType(requestType);
        preferences.setAccountRequestInProgress(true);
        // Every request ends at the latest with this timeout (each SMS sent restarts it); the NMS
        // flow cancels it when it reports the status.
        scheduleSmsResponseTimeout();
    }

    // status of the line (STATUS SMS st=..., or the NMS profile)

    /**
     * st=N: activated, the new-user tutorial is still to be done.
     */
    public void onStatusNew() {
        VVMLog.d(TAG, "onStatusNew, request " + mRequestType);
        // Every status handler cancels the response timeout first, so a leftover alarm cannot end
        // the next request.
        cancelScheduleSmsResponseTimeout();
        // During a deactivation, an active status such as N or R means the deactivation did not
        // take effect, so it finishes as failed.
        if (mDeactivationInProgress) {
            finishDeactivation(false);
            return;
        }
        // Listeners see the N state before the request resets. enabled stays false, so only the
        // activation is reported, not the enablement.
        onAccountStatusNew();
        finishActivation(true, false);
    }

    /**
     * st=R: activated and ready.
     */
    public void onStatusReady() {
        VVMLog.d(TAG, "onStatusReady, request " + mRequestType);
        cancelScheduleSmsResponseTimeout();
        if (mDeactivationInProgress) {
            finishDeactivation(false);
            return;
        }
        // R is the only status that finishes with both success and enabled set.
        finishActivation(true, true);
    }

    /**
     * st=U (or a subscriber error): the line has no VVM.
     */
    public void onStatusUnknown() {
        VVMLog.d(TAG, "onStatusUnknown, request " + mRequestType);
        cancelScheduleSmsResponseTimeout();
        if (mDeactivationInProgress) {
            // For a deactivation, U, P and B all count as success, because the line no longer has
            // active VVM.
            finishDeactivation(true);
            return;
        }
        finishActivation(false, false);
    }

    /**
     * st=P: VVM is provisioned for the line but not active. After a deactivation that is the
     * result; during an activation the VVM service still has to be added (addVvmSoc, run from the
     * pending commands).
     */
    public void onStatusProvisioned() {
        VVMLog.d(TAG, "onStatusProvisioned, request " + mRequestType);
        cancelScheduleSmsResponseTimeout();
        if (mDeactivationInProgress) {
            finishDeactivation(true);
            return;
        }
        // Example: a Create or Activate request gets P while addVvmSoc is not running, so the
        // request ends here without a result and addVvmSoc is queued. If addVvmSoc's own request
        // then gets P again, the flag is set and it finishes as a failure, which ends the loop.
        if (!mAddVvmSocInProgress && (mRequestType == AccountRequestType.Create
                || mRequestType == AccountRequestType.Activate)) {
            VVMLog.d(TAG, "line provisioned but not active: adding the VVM service");
            // The reset comes before runPendingCommands, so addVvmSoc finds no request in progress
            // and is not ignored.
            onResetAccountRequestType();
            Preferences.getPreferences(mAppContext).setAddVVMSocPending(true);
            MailService.runPendingCommands(mAppContext);
            return;
        }
        finishActivation(false, false);
    }

    /**
     * st=B: the user is blocked.
     */
    public void onStatusBlocked() {
        VVMLog.d(TAG, "onStatusBlocked, request " + mRequestType);
        cancelScheduleSmsResponseTimeout();
        if (mDeactivationInProgress) {
            finishDeactivation(true);
            return;
        }
        finishActivation(false, false);
    }

    /**
     * The request failed (error reply, SMS not sent, server error, timeout). A failed
     * reactivation of an activated line is tried again later.
     */
    public void onStatusError() {
        VVMLog.d(TAG, "onStatusError, request " + mRequestType);
        cancelScheduleSmsResponseTimeout();
        if (mDeactivationInProgress) {
            finishDeactivation(false);
            return;
        }
        // Computed before finishActivation, which resets mRequestType and mAddVvmSocInProgress.
        // Example: a failed Activate on an activated account schedules a retry in one hour, while
        // a failed Create or TurnOnOffTranscript does not.
        boolean retry = mRequestType == AccountRequestType.Activate && !mAddVvmSocInProgress
                && Account.isAccountExistsAndActivated(mAppContext);
        finishActivation(false, false);
        if (retry) {
            scheduleActivationRetry();
        }
    }

    /**
     * The MSISDN check found another line on the SIM.
     */
    public void onStatusSimSwap() {
        VVMLog.d(TAG, "onStatusSimSwap");
        cancelScheduleSmsResponseTimeout();
        cancelScheduleActivationRetry();
        Preferences preferences = Preferences.getPreferences(mAppContext);
        // The check is done once it has found the swap, so later activations send ACTIVATE instead
        // of STATUS.
        preferences.setMsisdnCheckNeeded(false);
        mDeactivationInProgress = false;
        mAddVvmSocInProgress = false;
        onResetAccountRequestType();
        // The SimSwitch flag keeps repeated replies from broadcasting the swap again.
        if (!preferences.isSimSwitch()) {
            preferences.setSimSwitch(true);
            MailService.broadcastSimSwap(mAppContext);
        }
    }

    /**
     * The SIM was swapped: requests and alarms of the old line are dropped.
     */
    public void onSimSwapped() {
        VVMLog.d(TAG, "onSimSwapped");
        cancelScheduleSmsResponseTimeout();
        cancelScheduleActivationRetry();
        // Unlike onStatusSimSwap, this also drops the old line's user status retry, its trial
        // notification and its retry policy.
        cancelAlarm(ALARM_USER_STATUS_RETRY, MailService.ACTION_CHECK_USER_STATUS_RETRY);
        cancelAlarm(ALARM_TRIAL_NOTIFICATION, MailService.ACTION_TRIAL_IS_ENDING);
        sUserStatusRetryPolicy = null;
        mDeactivationInProgress = false;
        mAddVvmSocInProgress = false;
        mWaitingForNUTClosed = false;
        onResetAccountRequestType();
    }

    /**
     * No STATUS reply came in time.
     */
    public void onSmsResponseTimeout() {
        VVMLog.d(TAG, "onSmsResponseTimeout, request " + mRequestType);
        // A late alarm, arriving after the request has already ended, changes nothing.
        if (mRequestType == AccountRequestType.None && !mInitialStatusCheckInProgress && !mDeactivationInProgress) {
            VVMLog.d(TAG, "onSmsResponseTimeout: no request waits for a reply");
            return;
        }
        Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.SMS_TIMEOUT,
                HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
        mInitialStatusCheckInProgress = false;
        // The reset that follows onStatusError does not touch this flag, so it is cleared here and
        // a late NUT close result is then ignored.
        mWaitingForNUTClosed = false;
        onStatusError();
    }

    /**
     * success means the line is active; enabled means it is also ready. Each step reads
     * mRequestType, so the add-SOC result, the stored state and the listeners, and the report all
     * come before the reset.
     */
    private void finishActivation(boolean success, boolean enabled) {
        Preferences preferences = Preferences.getPreferences(mAppContext);
        // A transcript switch keeps the last activation error and skips enablement, the user
        // status check and the report.
        boolean transcriptRequest = mRequestType == AccountRequestType.TurnOnOffTranscript;
        VVMLog.d(TAG, "activation finished, success: " + success + ", request " + mRequestType);

        if (mAddVvmSocInProgress) {
            mAddVvmSocInProgress = false;
            // Read before the reset, so the error message of this failure is passed on.
            onAddVvmSocCompleted(success, success ? null : preferences.getLatestActivationDialogErrorMessage());
        }

        if (success) {
            cancelScheduleActivationRetry();
            preferences.setAccountActivationPending(false);
            if (!transcriptRequest) {
                preferences.clearLatestActivationError();
            }
            onAccountActivationStatusUpdated(true);
            if (enabled && !transcriptRequest) {
                onAccountEnablementStatusUpdated(true);
            }
            if (!transcriptRequest) {
                // The subscription decides the welcome voicemail and the trial state.
                resetLastUserStatusCheckTime();
                MailService.actionRequestUserStatusCheck(mAppContext);
            }
        } else {
            // The failure time is stored for every failed activation, including a transcript
            // switch.
            preferences.setActivationFailedTime(System.currentTimeMillis());
            onAccountActivationStatusUpdated(false, preferences.getLatestActivationDialogErrorMessage());
        }

        // Skipped when no request type is set, so a status that arrived outside a request shows no
        // notification.
        if (!transcriptRequest && mRequestType != AccountRequestType.None) {
            reportActivationResult(success, true);
        }
        onResetAccountRequestType();
    }

    private void finishDeactivation(boolean success) {
        VVMLog.d(TAG, "deactivation finished, success: " + success);
        mDeactivationInProgress = false;
        Preferences preferences = Preferences.getPreferences(mAppContext);
        if (success) {
            cancelScheduleActivationRetry();
            // The disabled code is set only when the user turned VVM off; other deactivations
            // leave it as it is.
            if (preferences.isVVMDisabledByUser()) {
                DisabledHexCodeHandler.setDisabledCode(mAppContext, VVM.ErrorMessages.DISABLED_FROM_SETTINGS);
            }
            onAccountDeactivationStatusUpdated(true);
            onAccountEnablementStatusUpdated(false);
        } else {
            onAccountDeactivationStatusUpdated(false, preferences.getLatestActivationDialogErrorMessage());
        }
        // Deactivation results are always reported, unlike activations, which skip None and
        // transcript requests.
        reportActivationResult(success, false);
        onResetAccountRequestType();
    }

    /**
     * Shows the result notification and logs the analytics event once for each request the user
     * started (the flags are set by the screens that start it).
     */
    private void reportActivationResult(boolean success, boolean activation) {
        Preferences preferences = Preferences.getPreferences(mAppContext);
        // Example: a success while only the failure flag is set shows nothing and clears that
        // flag.
        if (success ? preferences.shouldShowActivationNotificationSuccess()
                : preferences.shouldShowActivationNotificationFailure()) {
            VVMNotification.displayActivationNotification(mAppContext, success, false);
        }
        // Both notification flags and, below, both analytics flags are cleared whatever the
        // outcome, so one user action yields at most one notification and one event.
        preferences.setShouldShowActivationNotificationSuccess(false);
        preferences.setShouldShowActivationNotificationFailure(false);

        if (success ? preferences.shouldSendFlurryActivationEventSuccess()
                : preferences.shouldSendFlurryActivationEventFailure()) {
            String event = (activation ? "VVM activation " : "VVM deactivation ") + (success ? "succeeded" : "failed");
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("source", String.valueOf(preferences.getSmsSource()));
            if (!success) {
                parameters.put("error", preferences.getLatestActivationErrorName());
            }
            VVMLog.d("VVM_Analytics", "ExternalLogger: " + event + " " + parameters);
            ExternalLogger.logEvent(event, parameters);
        }
        preferences.setShouldSendFlurryActivationEventSuccess(false);
        preferences.setShouldSendFlurryActivationEventFailure(false);
    }

    // user status and subscriptions (MyAccount service)

    public void requestUserStatusCheck() {
        requestUserStatusCheck(false);
    }

    /**
     * Reads the user's subscription state. Checks closer together than the device config's user
     * status check time limit are skipped (see resetLastUserStatusCheckTime).
     *
     * @param skipTrialSubscription true to only store the reply, without the trial handling
     *                              (new trial, trial voicemails and notifications)
     */
    public void requestUserStatusCheck(boolean skipTrialSubscription) {
        DeviceConfig deviceConfig = ConfigProviderManager.getDeviceConfig();
        long timeLimit = deviceConfig != null
                ? deviceConfig.getUserStatusCheckTimeLimit(DEFAULT_USER_STATUS_CHECK_TIME_LIMIT)
                : DEFAULT_USER_STATUS_CHECK_TIME_LIMIT;
        long lastCheck = Preferences.getPreferences(mAppContext).getLastUserStatusCheckTime();
        long now = System.currentTimeMillis();
        // Example with a one-hour limit: a last check 40 minutes ago is skipped, and one 70
        // minutes ago runs. A stored 0, or a last time in the future as after a clock change,
        // never causes a skip.
        if (lastCheck > 0 && now >= lastCheck && now - lastCheck < timeLimit) {
            VVMLog.d(TAG, "requestUserStatusCheck: skipped, last check " + (now - lastCheck) + " ms ago");
            return;
        }
        checkUserStatus(skipTrialSubscription);
    }

    /**
     * Run by the retry alarm of a failed user status check.
     */
    public void requestUserStatusCheckFromRetry(boolean skipTrialSubscription) {
        RetryPolicy retryPolicy = sUserStatusRetryPolicy;
        // Without a policy, no failure is being retried, so the check runs at once. Otherwise the
        // policy decides whether it is too early, and if so the alarm is set again.
        if (retryPolicy == null || retryPolicy.requestRetryNow()) {
            checkUserStatus(skipTrialSubscription);
        } else {
            scheduleUserStatusRetry(skipTrialSubscription);
        }
    }

    /**
     * The next user status check is not held back by the time limit.
     */
    public void resetLastUserStatusCheckTime() {
        Preferences.getPreferences(mAppContext).setLastUserStatusCheckTime(0L);
    }

    private void checkUserStatus(boolean skipTrialSubscription) {
        VVMLog.d(TAG, "checkUserStatus");
        Preferences preferences = Preferences.getPreferences(mAppContext);
        Connectivity connectivity = Connectivity.getDefaultInternetConnectivity(mAppContext);
        if (!connectivity.isReadyToSync()) {
            VVMLog.d(TAG, "checkUserStatus: no connection, check is pending");
            // RUN_PENDING_COMMANDS runs it when the connection is back.
            preferences.setPendingPVMRequest(2);
            return;
        }
        // Stored before the service call, so a failing check also counts toward the time limit;
        // only retries, which call checkUserStatus directly, get past it.
        preferences.setLastUserStatusCheckTime(System.currentTimeMillis());

        // Snapshot taken before getUserStatus, so onUserInfoUpdated can compare it with the state
        // it reads back afterwards.
        UserInfo previous = UserInfo.createUserInfoFromPreferences(mAppContext);
        int previousTrialDaysLeft = preferences.getTrialDaysLeft();
        UserInfo userInfo = MyAccountService.getUserStatus(mAppContext, connectivity);
        if (userInfo == null || !userInfo.isResultSuccess()) {
            VVMLog.d(TAG, "checkUserStatus: failed, " + (userInfo == null ? "no response" : userInfo.getErrorCodeString()));
            // A new policy starts on the first failure or after the previous series concluded;
            // otherwise failures add up in the running one.
            if (sUserStatusRetryPolicy == null || sUserStatusRetryPolicy.isConcluded()) {
                sUserStatusRetryPolicy = new RetryPolicy(mAppContext);
            }
            // A missing response is reported as NO_RESPONSE, so the policy always receives an
            // error code.
            sUserStatusRetryPolicy.reportErrorStatus(userInfo == null
                    ? UserInfo.ERROR_CODE.NO_RESPONSE : userInfo.getErrorCode());
            scheduleUserStatusRetry(skipTrialSubscription);
            return;
        }
        // A success ends the retry series and cancels its pending alarm.
        sUserStatusRetryPolicy = null;
        cancelAlarm(ALARM_USER_STATUS_RETRY, MailService.ACTION_CHECK_USER_STATUS_RETRY);
        onUserInfoUpdated(previous, previousTrialDaysLeft, skipTrialSubscription);
    }

    private void scheduleUserStatusRetry(boolean skipTrialSubscription) {
        RetryPolicy retryPolicy = sUserStatusRetryPolicy;
        long delay = retryPolicy != null ? retryPolicy.getNextRetryDelay() : -1;
        // A null policy gives -1, so the short-circuit returns before isRetryBelowMaxLimit could
        // be called on null. Giving up also drops the policy, so the next failure starts a new
        // series.
        if (delay < 0 || !retryPolicy.isRetryBelowMaxLimit()) {
            VVMLog.d(TAG, "user status check: no more retries");
            sUserStatusRetryPolicy = null;
            return;
        }
        VVMLog.d(TAG, "user status check: retry in " + delay + " ms");
        Intent intent = new Intent(MailService.ACTION_CHECK_USER_STATUS_RETRY);
        // The skip flag travels in the alarm intent, so the retry runs the same kind of check.
        intent.putExtra(MailService.EXTRA_SKIP_TRIAL_SUBSCRIPTION, skipTrialSubscription);
        // ELAPSED_REALTIME keeps the delay correct when the wall clock changes.
        setAlarm(ALARM_USER_STATUS_RETRY, intent, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay);
    }

    /**
     * Compares the stored user info with the one before the change and tells the listeners.
     */
    private void onUserInfoUpdated(UserInfo previous, int previousTrialDaysLeft, boolean skipTrialSubscription) {
        Preferences preferences = Preferences.getPreferences(mAppContext);
        UserInfo current = UserInfo.createUserInfoFromPreferences(mAppContext);
        if (current == null) {
            return;
        }
        boolean wasSubscribed = previous != null && previous.isPVMSubscribed();
        String previousType = previous != null ? previous.getSubscriptionType() : null;
        // A change of subscribed state or of subscription type counts as a subscription change;
        // TextUtils.equals treats two nulls as equal.
        if (wasSubscribed != current.isPVMSubscribed()
                || !TextUtils.equals(previousType, current.getSubscriptionType())) {
            onUserSubscriptionChanged();
        }

        if (!skipTrialSubscription) {
            // wasInTrial is false when nothing was stored before, so the first stored trial state
            // counts as a new trial.
            boolean wasInTrial = wasSubscribed && previous.isFreeTrialUser();
            if (current.isPVMSubscribed() && current.isFreeTrialUser() && !wasInTrial) {
                onTrialStarted();
            }
            int trialDaysLeft = preferences.getTrialDaysLeft();
            // Compares with the value read before the call. Example: 7 before and 6 now reports 6.
            if (trialDaysLeft != previousTrialDaysLeft) {
                onTrialDaysLeftChanged(trialDaysLeft);
            }
            scheduleNextTrialNotification();
        }

        if (previous == null && Account.getDefaultAccount(mAppContext) != null) {
            // The welcome voicemail waits for the first subscription state.
            MailService.welcome(mAppContext);
        }
        // The user status change is announced last, after the subscription, trial and welcome
        // steps.
        onUserStatusChanged();
    }

    private void onTrialStarted() {
        VVMLog.d(TAG, "new trial started");
        Preferences preferences = Preferences.getPreferences(mAppContext);
        preferences.setShowNewTrialIndicator(true);
        preferences.setShouldAddTrialCongratsVoicemail(true);
        preferences.setShouldAddTrialEndingVoicemail(true);
        preferences.setShouldAddTrialEndedVoicemail(true);
        // Cleared so the ending and ended notifications of the new trial can show again.
        preferences.setIsTrialEndingNotificationShown(false);
        preferences.setIsTrialEndedNotificationShown(false);
        onNewTrialStarted();
        MailService.actionCheckTrialCongrats(mAppContext);
    }

    /**
     * Adds or removes a VM2T SOC (free trial or paid) through the MyAccount service. Runs the
     * network call on the calling thread.
     *
     * @return true when the service took the change; the new state follows as user status change
     */
    public boolean changePvmSoc(AddRemoveSocRequest.SOC_CODE socCode, AddRemoveSocRequest.OPERATION operation) {
        VVMLog.d(TAG, "changePvmSoc " + socCode + " " + operation);
        Preferences preferences = Preferences.getPreferences(mAppContext);
        Connectivity connectivity = Connectivity.getDefaultInternetConnectivity(mAppContext);
        boolean success = false;
        String message = null;
        if (connectivity.isReadyToSync()) {
            UserInfo previous = UserInfo.createUserInfoFromPreferences(mAppContext);
            int previousTrialDaysLeft = preferences.getTrialDaysLeft();
            UserInfo userInfo = MyAccountService.addRemoveSoc(mAppContext, socCode, operation, connectivity);
            success = userInfo != null && userInfo.isResultSuccess();
            if (success) {
                // A successful change stands in for a user status check, so the time limit counts
                // from it.
                preferences.setLastUserStatusCheckTime(System.currentTimeMillis());
                // Trial handling always runs here, unlike requestUserStatusCheck(true).
                onUserInfoUpdated(previous, previousTrialDaysLeft, false);
            } else if (userInfo != null) {
                // With no response or no connection, message stays null.
                message = userInfo.getErrorMsg();
            }
        } else {
            VVMLog.d(TAG, "changePvmSoc: no connection");
        }
        // Listeners are told in every case, including when there is no connection, which reports
        // false.
        if (operation == AddRemoveSocRequest.OPERATION.ADD) {
            onSubscribeUserCompleted(success, message);
        } else {
            onUnsubscribeUserCompleted(success, message);
        }
        return success;
    }

    public void addPremiumPvmSoc() {
        changePvmSoc(AddRemoveSocRequest.SOC_CODE.PAID, AddRemoveSocRequest.OPERATION.ADD);
    }

    /**
     * Removes the user's VM2T subscription: the free trial SOC while in trial, the paid one
     * otherwise.
     */
    public void removePVMSoc() {
        AddRemoveSocRequest.SOC_CODE socCode = Preferences.getPreferences(mAppContext).isUserInTrial()
                ? AddRemoveSocRequest.SOC_CODE.FREE : AddRemoveSocRequest.SOC_CODE.PAID;
        changePvmSoc(socCode, AddRemoveSocRequest.OPERATION.REMOVE);
    }

    /**
     * Schedules the next trial notification (MailService TRIAL_IS_ENDING) at noon: the day the
     * trial has five days left, then every day until it ends. Nothing is scheduled outside a trial
     * or once it ended.
     */
    public void scheduleNextTrialNotification() {
        cancelAlarm(ALARM_TRIAL_NOTIFICATION, MailService.ACTION_TRIAL_IS_ENDING);
        Preferences preferences = Preferences.getPreferences(mAppContext);
        int trialDaysLeft = preferences.getTrialDaysLeft();
        // The earlier alarm is already cancelled, so outside a trial, or once no days are left, no
        // notification remains.
        if (!preferences.isUserInTrial() || trialDaysLeft <= 0) {
            VVMLog.d(TAG, "scheduleNextTrialNotification: none, trial days left " + trialDaysLeft);
            return;
        }
        // Example with TRIAL_FIVE_DAYS_LEFT at 5: 12 days left gives an alarm in 7 days, when 5
        // are left. 5 days or fewer gives an alarm tomorrow, so it repeats daily as each alarm
        // schedules the next.
        int days = trialDaysLeft > VVM.TRIAL_FIVE_DAYS_LEFT ? trialDaysLeft - VVM.TRIAL_FIVE_DAYS_LEFT : 1;
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, days);
        // The day is moved first and then the time is set, so the alarm falls at the notification
        // hour of that day, never today.
        next.set(Calendar.HOUR_OF_DAY, VVM.TRIAL_ENDING_NOTIFICATION_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        VVMLog.d(TAG, "scheduleNextTrialNotification: " + next.getTime());
        // RTC_WAKEUP ties the alarm to the wall clock, since it aims at a time of day.
        setAlarm(ALARM_TRIAL_NOTIFICATION, new Intent(MailService.ACTION_TRIAL_IS_ENDING),
                AlarmManager.RTC_WAKEUP, next.getTimeInMillis());
    }

    // alarms (delivered to MailServiceReceiver, which queues them to MailService)

    private void scheduleSmsResponseTimeout() {
        DeviceConfig deviceConfig = ConfigProviderManager.getDeviceConfig();
        long timeout = deviceConfig != null
                ? deviceConfig.getSmsResponseTimeout(DEFAULT_SMS_RESPONSE_TIMEOUT) : DEFAULT_SMS_RESPONSE_TIMEOUT;
        VVMLog.d(TAG, "SMS response timeout in " + timeout + " ms");
        // The same request code is used every time, so each new SMS replaces the pending timeout
        // instead of adding a second one.
        setAlarm(ALARM_SMS_RESPONSE_TIMEOUT, new Intent(MailService.ACTION_SMS_RESPONSE_TIMEOUT),
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout);
    }

    protected void cancelScheduleSmsResponseTimeout() {
        cancelAlarm(ALARM_SMS_RESPONSE_TIMEOUT, MailService.ACTION_SMS_RESPONSE_TIMEOUT);
    }

    private void scheduleActivationRetry() {
        VVMLog.d(TAG, "activation retry in " + ACTIVATION_RETRY_DELAY + " ms");
        setAlarm(ALARM_ACTIVATION_RETRY, new Intent(MailService.ACTION_ACTIVATE_VVM),
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ACTIVATION_RETRY_DELAY);
    }

    protected void cancelScheduleActivationRetry() {
        cancelAlarm(ALARM_ACTIVATION_RETRY, MailService.ACTION_ACTIVATE_VVM);
    }

    /**
     * The receiver class, the action and the request code identify the PendingIntent. Intent
     * matching ignores extras, so cancelAlarm can rebuild it from a bare Intent, while
     * FLAG_UPDATE_CURRENT puts the newest extras on a reused one.
     */
    private PendingIntent createAlarmIntent(int requestCode, Intent intent) {
        intent.setClass(mAppContext, MailServiceReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from M on, so it is added only there.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(mAppContext, requestCode, intent, flags);
    }

    private void setAlarm(int requestCode, Intent intent, int type, long triggerAt) {
        AlarmManager alarmManager = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager, the alarm is skipped silently.
        if (alarmManager != null) {
            alarmManager.set(type, triggerAt, createAlarmIntent(requestCode, intent));
        }
    }

    private void cancelAlarm(int requestCode, String action) {
        AlarmManager alarmManager = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Cancelling an alarm that was never set does nothing.
            alarmManager.cancel(createAlarmIntent(requestCode, new Intent(action)));
        }
    }
}
