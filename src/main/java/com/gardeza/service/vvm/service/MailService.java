/*
 * Runs the voicemail app's background commands one at a time on an IntentService worker thread.
 * Static helpers build explicit intents that carry an action string and extras, and start this
 * service. The broadcast helpers send status intents back to receivers, and several of the
 * final-result ones also stop SmsService. Each delivered intent goes to handleCommand, which
 * reloads the default account into mAccount, handles local and notification actions itself, and
 * passes the rest to startNetworkOperation. That method only acts while the SIM is ready and not
 * switched. Results from the shared MessagingController come back through the inner Listener,
 * which is registered in onCreate and removed in onDestroy.
 */
package com.gardeza.service.vvm.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.AccountManager;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.MessagingController;
import com.gardeza.service.vvm.MessagingListener;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.VVMNotification;
import com.gardeza.service.vvm.VVMSession;
import com.gardeza.service.vvm.VVMWidget;
import com.gardeza.service.vvm.mail.Message;
import com.gardeza.service.vvm.mail.MessagingException;
import com.gardeza.service.vvm.mail.Store;
import com.gardeza.service.vvm.mail.store.LocalStore;
import com.gardeza.service.vvm.myaccount.MyAccountService;

import java.util.ArrayList;

/**
 * As an IntentService, it queues started intents and hands them to onHandleIntent one after
 * another on a single worker thread. The service stops itself once the queue is empty, and that
 * stop triggers onDestroy.
 */
public class MailService extends IntentService {
    private static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * A single listener instance is registered with the controller in onCreate and passed as the
     * callback to synchronizeMailbox, changeTUIPassword and closeNUT. It is also called directly
     * when the old PIN is empty. Because it is an inner class, its callbacks reach the service
     * through MailService.this.
     */
    private Listener mListener = new Listener();
    /**
     * Obtained in onCreate and shared by both dispatch methods and by the background session close
     * in onDestroy.
     */
    private MessagingController controller;
    private AccountManager mAccountManager;
    /**
     * Holds the default account from the latest handled intent and is reloaded at the start of
     * every handleCommand. It may be null, which most branches check for, and onDestroy closes the
     * session of whatever account is left here.
     */
    private Account mAccount;

    public MailService() {
        // IntentService uses this name for its worker thread.
        super("MailService");
    }

    /**
     * Call this to run any Pending* commands.
     */
    public static void runPendingCommands(Context context) {
        // The action is handled inside the SIM gate of startNetworkOperation, so nothing runs
        // while the SIM is not ready or has switched.
        Intent i = new Intent("com.valsaro.vvm.intent.action.RUN_PENDING_COMMANDS");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void runPendingSmsCommands(Context context) {
        // If an account activation is pending, the handler clears that flag and queues a fresh
        // ACTIVATE_VVM intent to this service.
        Intent i = new Intent("com.valsaro.vvm.intent.action.RUN_PENDING_SMS_COMMANDS");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void addPVMSoc(Context context) {
        // The handler calls addSoc(2) without checking the account and without first routing
        // traffic over cellular, unlike the pending-request path in RUN_PENDING_COMMANDS.
        Intent i = new Intent("com.valsaro.vvm.intent.action.ADD_PVM_SOC");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void welcome(Context context) {
        // WELCOME is queued first, and the TRIAL_CONGRATS intent started below lands behind it in
        // the same queue, so the welcome check runs before the trial check.
        Intent i = new Intent("com.valsaro.vvm.intent.action.WELCOME");
        i.setClass(context, MailService.class);
        context.startService(i);

        checkMultilineUpsellVoicemail(context);
        checkKitKatVoicemail(context);
        actionCheckTrialCongrats(context);
    }

    public static void actionUpdateWelcome(Context context) {
        // Handled locally in handleCommand, outside the SIM gate, and only when a default account
        // exists.
        Intent i = new Intent("com.valsaro.vvm.intent.action.UPDATE_WELCOME");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void checkKitKatVoicemail(Context context) {
    }

    public static void checkKitKatContactInfo(Context context) {
    }

    public static void checkMultilineUpsellVoicemail(Context context) {
    }

    public static void actionCheckTrialCongrats(Context context) {
        Intent i = new Intent("com.valsaro.vvm.intent.action.TRIAL_CONGRATS");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionTrialExpired(Context context) {
        // The handler reads the remaining trial days from Preferences rather than from this
        // intent; see the TRIAL_IS_ENDING branch in handleCommand.
        Intent i = new Intent("com.valsaro.vvm.intent.action.TRIAL_IS_ENDING");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void removePVMSoc(Context context) {
        // Handled inside the SIM gate, where it calls removePVMSoc directly, without the cellular
        // routing that a pending removal goes through.
        Intent i = new Intent("com.valsaro.vvm.intent.action.REMOVE_PVM_SOC");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionCloseNut(Context context) {
        // The handler needs a default account. It calls readyForNUTClosed before asking the
        // controller to close, and results arrive at Listener.closeNUTCompleted or closeNUTFailed.
        Intent i = new Intent("com.valsaro.vvm.intent.action.CLOSE_NUT");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionDeleteGreeting(Context context, String messageUid) {
        // The UID is read back from the MESSAGE_UID extra, and deletion runs only for an activated
        // account.
        Intent i = new Intent("com.valsaro.vvm.intent.action.DELETE_GREETING");
        i.setClass(context, MailService.class);
        i.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID", messageUid);
        context.startService(i);
    }

    public static void actionSyncInbox(Context context) {
        // The outcome is reported by broadcastSyncInboxStatus from the Listener. If the account is
        // missing or not activated, the handler only stops SmsService and no status broadcast is
        // sent.
        Intent i = new Intent("com.valsaro.vvm.intent.action.SYNC_INBOX");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionSyncGreetings(Context context) {
        Intent i = new Intent("com.valsaro.vvm.intent.action.SYNC_GREETINGS");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionActivateVVM(Context context) {
        // Also accepted when the SIM is not ready or has switched, but only if Preferences says an
        // MSISDN check is still needed.
        Intent i = new Intent("com.valsaro.vvm.intent.action.ACTIVATE_VVM");
        i.setClass(context, MailService.class);
        context.startService(i);
    }
    
    public static void actionRequestUserStatusCheck(Context context) {
        // Convenience overload that does not skip the trial subscription.
        actionRequestUserStatusCheck(context, false);
    }    

    public static void actionRequestUserStatusCheck(Context context, boolean skipTrialSubscription) {
        // The handler skips the request only for an existing account that is not activated. With
        // no account at all, the status check still goes ahead.
        Intent i = new Intent("com.valsaro.vvm.intent.action.CHECK_USER_STATUS");
        i.putExtra("com.valsaro.vvm.EXTRA_SKIP_TRIAL_SUBSCRIPTION", skipTrialSubscription);
        i.setClass(context, MailService.class);
        context.startService(i);
    }
    
    public static void actionRequestGetVM2EmailStatus(Context context) {
        // Follows the same activation rule as the user status check. This first attempt passes
        // false to requestGetVM2EmailStatus, and the RETRY action passes true.
        Intent i = new Intent("com.valsaro.vvm.intent.action.GET_VM2E_STATUS");
        i.setClass(context, MailService.class);
        context.startService(i);
    }
    
    public static void actionRequestPutVM2EmailStatus(Context context, boolean enable,
            ArrayList<String> emails) {
        // The address list travels as a String ArrayList extra. The handler treats a missing
        // enable extra as true and does not check the account state.
        Intent i = new Intent("com.valsaro.vvm.intent.action.PUT_VM2E_STATUS");
        i.putExtra("com.valsaro.vvm.EXTRA_VM2E_ENABLEMENT_STATUS", enable);
        i.putExtra("com.valsaro.vvm.EXTRA_VM2E_ADDRESSES", emails);
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionEnableVVM(Context context, boolean isEnabled) {
        // Handled in handleCommand outside the SIM gate, and a missing extra is read as true.
        Intent i = new Intent("com.valsaro.vvm.intent.action.ENABLE_VVM");
        i.setClass(context, MailService.class);
        i.putExtra("com.valsaro.vvm.intent.extra.ENABLED", isEnabled);
        context.startService(i);
    }

    public static void actionSetPin(Context context, String oldPin, String newPin) {
        // Both PINs travel as string extras. The handler rejects an empty old PIN through the
        // Listener but does not check the new one.
        Intent i = new Intent("com.valsaro.vvm.intent.action.SET_PIN");
        i.setClass(context, MailService.class);
        i.putExtra("com.valsaro.vvm.intent.extra.OLD_PIN", oldPin);
        i.putExtra("com.valsaro.vvm.intent.extra.NEW_PIN", newPin);
        context.startService(i);
    }

    public static void actionUploadGreeting(Context context, String uri, String label, boolean drivingMode,
            boolean turnOnGreeting) {
        // Greeting upload runs only for an activated account and only when the URI extra is
        // non-null.
        Intent i = new Intent("com.valsaro.vvm.intent.action.UPLOAD_GREETING");
        i.setClass(context, MailService.class);
        i.putExtra("com.valsaro.vvm.intent.extra.GREETING_URI", uri);
        i.putExtra("com.valsaro.vvm.intent.extra.LABEL", label);
        i.putExtra("com.valsaro.vvm.intent.extra.SET_DRIVING_MODE", drivingMode);
        i.putExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", turnOnGreeting);
        context.startService(i);
    }

    public static void actionRenameGreeting(Context context, String id, String label, boolean drivingMode,
            boolean turnOnGreeting) {
        // The greeting id goes into the GREETING_URI extra, which the RENAME_GREETING branch reads
        // back as its uri argument and null-checks.
        Intent i = new Intent("com.valsaro.vvm.intent.action.RENAME_GREETING");
        i.setClass(context, MailService.class);
        i.putExtra("com.valsaro.vvm.intent.extra.GREETING_URI", id);
        i.putExtra("com.valsaro.vvm.intent.extra.LABEL", label);
        i.putExtra("com.valsaro.vvm.intent.extra.SET_DRIVING_MODE", drivingMode);
        i.putExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", turnOnGreeting);
        context.startService(i);
    }

    public static void actionToggleActiveGreeting(Context context, String id, boolean isActive) {
        // The handler requires an activated account and passes the flag to turnOnOffGreeting; a
        // missing SET_ACTIVE extra reads as false.
        Intent i = new Intent("com.valsaro.vvm.intent.action.TOGGLE_ACTIVE_GREETING");
        i.setClass(context, MailService.class);
        i.putExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", isActive);
        i.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID", id);
        context.startService(i);
    }

    /**
     * Schedules a delayed SIM swap check.
     */
    public static void actionRescheduleCheckSimSwap(Context context) {
        final Intent i = new Intent();
        i.setClass(context, MailService.class);
        i.setAction("com.valsaro.vvm.intent.action.CHECK_SIM_SWAP");

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so a
        // later call replaces the pending alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 15000 ms (15 s) from now on the elapsed-realtime clock, which ignores
        // wall-clock changes. ELAPSED_REALTIME does not wake a sleeping device, so delivery can
        // come later.
        long nextCheckTime = SystemClock.elapsedRealtime() + 15000L;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, nextCheckTime, pi);
    }

    public static void actionResolveDuplicateMessages(Context context) {
        // This action, like the corrupted-message and sender-update actions below, is handled in
        // handleCommand outside the SIM gate and does nothing without a default account.
        Intent i = new Intent("com.valsaro.vvm.intent.action.RESOLVE_DUPLICATE_MESSAGES");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionResolveCorruptedMessages(Context context) {
        Intent i = new Intent("com.valsaro.vvm.intent.action.RESOLVE_CORRUPTED_MESSAGES");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionUpdateAllSenders(Context context) {
        Intent i = new Intent("com.valsaro.vvm.intent.action.UPDATE_ALL_SENDERS");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionCopyTranscriptions(Context context) {
        // Unlike its neighbours, the COPY_TRANSCRIPTIONS branch does not return. After copying,
        // the intent also passes through startNetworkOperation, which has no branch for it, and
        // then SmsService is stopped.
        Intent i = new Intent("com.valsaro.vvm.intent.action.COPY_TRANSCRIPTIONS");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionRequestToSendTranscriptAsSMS(Context context) {
        // The handler acts only when Preferences reports a PVM subscription.
        Intent i = new Intent("com.valsaro.vvm.intent.action.REQUEST_SEND_TRANSCRIPT_AS_SMS");
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    /**
     * Should be called when a SMS is received and the content is parsed, and a status message is determined.
     * 
     * @param status
     *        Message status received from SMS text.
     */
    public static void actionOnSmsStatusReceived(Context context, int status) {
        // The handler maps codes 1 to 5, 9 and 10 to AccountManager callbacks. A missing extra
        // reads as 0 and, like any other unmapped code, is only logged. This action then also
        // falls through to startNetworkOperation and the SmsService stop.
        Intent i = new Intent("com.valsaro.vvm.intent.action.ON_SMS_STATUS_RECEIVED");
        i.setClass(context, MailService.class);
        i.putExtra("com.valsaro.vvm.intent.extra.STATUS", status);
        context.startService(i);
    }

    public static void broadcastSetPinStatus(Context context, boolean isSuccessful, String errorMessage) {
        // Sent as an implicit broadcast to any receiver registered for the action, and the error
        // text is attached only on failure.
        Intent intent = new Intent("com.valsaro.vvm.intent.action.SET_PIN_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", isSuccessful);
        if (!isSuccessful) {
            intent.putExtra("com.valsaro.vvm.intent.extra.ERROR_MESSAGE", errorMessage);
        }
        context.sendBroadcast(intent);
    }

    public static void broadcastSyncInboxStatus(Context context, boolean isSuccessful) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", isSuccessful);
        context.sendBroadcast(intent);

        // SmsService is stopped after the status goes out, as with the provisioning, activation,
        // deactivation, NUT and account results. The download, greeting-state and PIN broadcasts
        // leave it running.
        context.stopService(new Intent(context, SmsService.class));
    }

    public static void broadcastSyncGreetingsStatus(Context context, boolean isSuccessful) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.SYNC_GREETING_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", isSuccessful);
        context.sendBroadcast(intent);

        context.stopService(new Intent(context, SmsService.class));
    }

    public static void broadcastDownloadAttachmentStatus(Context context, boolean isSuccessful) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.DOWNLOAD_ATTACHMENT_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", isSuccessful);
        context.sendBroadcast(intent);
    }

    public static void broadcastSetActiveGreetingStatus(Context context, boolean isSuccessful) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.SET_ACTIVE_GREETING_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", isSuccessful);
        context.sendBroadcast(intent);
    }

    public static void broadcastToggleActiveGreetingStatus(Context context, boolean isSuccessful) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.TOGGLE_ACTIVE_GREETING_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", isSuccessful);
        context.sendBroadcast(intent);
    }

    public static void resetNewMessagesCounter(Context context) {
        // Handled locally in handleCommand, which zeroes the INBOX new-message count when a
        // default account exists.
        Intent intent = new Intent("com.valsaro.vvm.intent.action.RESET_NEW_MESSAGES_COUNTER");
        intent.setClass(context, MailService.class);
        Log.d("Service", "VVM reset new message counter intent sent.");
        context.startService(intent);
    }
    
    /**
     * @param isSuccessful
     *        whether provisioning succeeded
     * @param errorMessage
     *        error text; replaced by a default message if <b>isSuccessful</b> is false and it is empty
     */
    public static void broadcastProvisioiningStatus(Context context, boolean isSuccessful, String errorMessage) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.PROVISIONING_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", isSuccessful);
        // For example, isSuccessful false with errorMessage null or "" sends the default
        // provisioning-failed string, and false with "busy" sends "busy". When isSuccessful is
        // true, errorMessage is sent unchanged, possibly null.
        intent.putExtra("com.valsaro.vvm.intent.extra.ERROR_MESSAGE", !isSuccessful && TextUtils.isEmpty(errorMessage) ? context
                .getString(R.string.account_setup_provisioning_failed_default_msg) : errorMessage);
        context.sendBroadcast(intent);

        context.stopService(new Intent(context, SmsService.class));
    }

    public static void broadcastActivationStatus(Context context, boolean isSuccessful) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.ACTIVATION_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", isSuccessful);
        context.sendBroadcast(intent);

        context.stopService(new Intent(context, SmsService.class));
    }

    public static void broadcastDeactivationStatus(Context context, boolean isSuccessful) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", isSuccessful);
        context.sendBroadcast(intent);

        context.stopService(new Intent(context, SmsService.class));
    }

    public static void broadcastNutStatus(Context context, boolean completed) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.NUT_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.NUT_COMPLETED", completed);
        context.sendBroadcast(intent);

        context.stopService(new Intent(context, SmsService.class));
    }
    
    public static void broadcastAccountStatus(Context context, int greetingLen, int tuiMaxLen, int tuiMinLen,
            boolean enabled) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.ACCOUNT_STATUS");
        intent.putExtra("com.valsaro.vvm.intent.extra.ENABLED", enabled);
        // The length limits are attached only when enabled is true. A disabled status carries just
        // the ENABLED flag, which is what closeNUTFailed sends with its zero arguments.
        if (enabled) {
            intent.putExtra("com.valsaro.vvm.intent.extra.GREETING_LENGTH", greetingLen);
            intent.putExtra("com.valsaro.vvm.intent.extra.TUI_PASS_MAX_LENGTH", tuiMaxLen);
            intent.putExtra("com.valsaro.vvm.intent.extra.TUI_PASS_MIN_LENGTH", tuiMinLen);
            context.sendBroadcast(intent);
        } else {
            context.sendBroadcast(intent);
        }

        context.stopService(new Intent(context, SmsService.class));
    }

    public static void broadcastSimSwap(Context context) {
        // Broadcast first, then let the service handle the swap
        Intent aftershock = new Intent("com.valsaro.vvm.intent.action.SIM_SWAP");
        context.sendBroadcast(aftershock);

        // This intent uses the same action string but targets MailService explicitly. Its SIM_SWAP
        // branch calls onSimSwapped and is subject to the SIM gate in startNetworkOperation.
        Intent i = new Intent("com.valsaro.vvm.intent.action.SIM_SWAP");
        i.setClass(context, MailService.class);
        context.startService(i);

        // The message notification is dismissed and the widget refreshed immediately, without
        // waiting for the service to handle the swap.
        VVMNotification.actionDismissMessageNotification(context);
        VVMWidget.updateWidget(context);
    }

    @Override
    public void onCreate() {
        if (VVM.DEBUG) {
            Log.d("VVM", "MailService::onCreate()");
        }
        super.onCreate();

        // The listener is registered here, once per service instance and before any intent is
        // handled, and removed in onDestroy.
        controller = MessagingController.getInstance(getApplication());
        controller.addListener(mListener);
        mAccountManager = (AccountManager) AccountManager.getInstance(getApplicationContext());

        checkKitKatContactInfo(getApplicationContext());
    }

    /**
     * Dispatches an incoming intent to the matching handler. Actions not handled here are passed on to
     * {@link #startNetworkOperation(Intent, MessagingController)}.
     */
    private void handleCommand(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            // Reloaded for every intent so that each command sees the current default account.
            mAccount = Preferences.getPreferences(this).getDefaultAccount();

            // Branches from here down to the final fallthrough run without the SIM gate. Those
            // that return also skip the SmsService stop at the end.
            if ("com.valsaro.vvm.intent.action.CHECK_SIM_SWAP".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_CHECK_SIM_SWAP");
                }
                // Runs the boot-up tasks, which is what the alarm set by
                // actionRescheduleCheckSimSwap delivers here.
                Utility.bootupTasks(MailService.this);
                return;

            } else if ("com.valsaro.vvm.intent.action.ENABLE_VVM".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_ENABLE_VVM");
                }

                boolean enable = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.ENABLED", true);

                // With no account, enable activates and disable is ignored. With an account,
                // enable activates for provision status P, U, R or N, disable deactivates only for
                // R or N, and every other combination does nothing. For example, status R with
                // enable false calls deactivateAccount.
                if (mAccount == null) {
                    if (enable) {
                        mAccountManager.activateAccount();
                    }
                } else {
                    Account.ProvisionStatus status = mAccount.getProvisionStatus();
                    if (enable == true && (status == Account.ProvisionStatus.P || status == Account.ProvisionStatus.U
                            || status == Account.ProvisionStatus.R || status == Account.ProvisionStatus.N)) {

                        mAccountManager.activateAccount();
                    } else if (enable == false
                            && (status == Account.ProvisionStatus.R || status == Account.ProvisionStatus.N)) {

                        mAccountManager.deactivateAccount();
                    }
                }
                return;

            } else if ("com.valsaro.vvm.intent.action.REQUEST_SEND_TRANSCRIPT_AS_SMS".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_REQUEST_SEND_TRANSCRIPT_AS_SMS");
                }
                Preferences pref = Preferences.getPreferences(this);
                if (pref.isPVMSubscribed()) {
                    mAccountManager.activateToTurnOnOffTranscriptAsSMS();
                }
                return;

            } else if ("com.valsaro.vvm.intent.action.ON_SMS_STATUS_RECEIVED".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_ON_SMS_STATUS_RECEIVED");
                }

                int status = intent.getIntExtra("com.valsaro.vvm.intent.extra.STATUS", 0);
                // Each code selects one AccountManager callback. Codes 6 to 8, codes above 10 and
                // 0 all fall to the default case.
                switch (status) {
                    case 1:
                        mAccountManager.onStatusNew();
                    break;

                    case 2:
                        mAccountManager.onStatusReady();
                    break;

                    case 3:
                        mAccountManager.onStatusUnknown();
                    break;

                    case 4:
                        mAccountManager.onStatusProvisioned();
                    break;

                    case 5:
                        mAccountManager.onStatusBlocked();
                    break;

                    case 9:
                        mAccountManager.onStatusError();
                    break;

                    case 10:
                        mAccountManager.onStatusSimSwap();
                    break;

                    default:
                        Log.w("VVM", "*** MailService: Unknown status " + status + ". Ignoring...");
                }

            } else if ("com.valsaro.vvm.intent.action.SMS_RESPONSE_TIMEOUT".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_SMS_RESPONSE_TIMEOUT");
                }
                // This branch does not return, so after the timeout callback the intent still
                // reaches startNetworkOperation and the SmsService stop.
                mAccountManager.onSmsResponseTimeout();

            } else if ("com.valsaro.vvm.intent.action.RESOLVE_DUPLICATE_MESSAGES".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_RESOLVE_DUPLICATE_MESSAGES");
                }
                if (mAccount != null) {
                    controller.resolveDuplicateMessages(mAccount);
                }
                return;

            } else if ("com.valsaro.vvm.intent.action.RESOLVE_CORRUPTED_MESSAGES".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_RESOLVE_CORRUPTED_MESSAGES");
                }
                if (mAccount != null) {
                    controller.resolveCorruptedMessages(mAccount);
                }
                return;

            } else if ("com.valsaro.vvm.intent.action.UPDATE_ALL_SENDERS".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_UPDATE_ALL_SENDERS");
                }
                if (mAccount != null) {
                    controller.updateAllSenders();
                }
                return;

            } else if ("com.valsaro.vvm.intent.action.COPY_TRANSCRIPTIONS".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_COPY_TRANSCRIPTIONS");
                }
                if (mAccount != null) {
                    controller.copyTranscriptionsToDatabase(mAccount);
                }

            } else if ("com.valsaro.vvm.intent.action.WELCOME".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_WELCOME");
                }
                if (mAccount != null) {
                    controller.checkWelcomeVoicemail();
                }
                return;
            } else if ("com.valsaro.vvm.intent.action.UPDATE_WELCOME".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_UPDATE_WELCOME");
                if (mAccount != null) {
                    controller.updateWelcomeVoicemail();
                }
                return;
            } else if ("com.valsaro.vvm.intent.action.CHECK_KITKAT_VOICEMAIL".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_CHECK_KITKAT_VOICEMAIL");
                if (mAccount != null) {
                    controller.checkKitKatInfoVoicemail();
                }
                return;
            } else if ("com.valsaro.vvm.intent.action.CHECK_KITKAT_CONTACT_INFO".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_CHECK_KITKAT_CONTACT_INFO");
                // There is no account check here; the controller is called even without a default
                // account, and the multiline branch below does the same.
                controller.checkKitKatVVMContacts();
                return;
            } else if ("com.valsaro.vvm.intent.action.UPSELL_MULTILINE".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_MULTILINE_UPSELL");
                controller.checkMultilineUpsellVoicemail();
                return;
            } else if ("com.valsaro.vvm.intent.action.TRIAL_CONGRATS".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_TRIAL_CONGRATS");
                if (mAccount != null) {
                    controller.checkTrialCongratsVoicemail();
                }
                return;
            } else if ("com.valsaro.vvm.intent.action.TRIAL_IS_ENDING".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_TRIAL_IS_ENDING");
                Preferences pref = Preferences.getPreferences(this);
                int trialDays = pref.getTrialDaysLeft();
                // Stays -1 when no voicemail is created, that is when more than 5 days are left.
                long messageId = -1;
               
                Log.d("VVM", "Trial is ending: " + trialDays + " trial days left");

                // Negative days do nothing, 0 creates the trial-ended voicemail, 1 to 5 create the
                // trial-ending one, and more than 5 create none. For example, 3 days calls
                // checkTrialEndingVoicemail, posts the notification with its id and schedules the
                // next check, while 12 days posts with id -1.
                if (mAccount != null && trialDays >= 0) {
                    if (trialDays == 0) {
                        messageId = controller.checkTrialEndedVoicemail();
                    } else if (trialDays <= 5) {
                        messageId = controller.checkTrialEndingVoicemail();
                    }
                    // Update notification
                    VVMNotification.postTrialEndingNotification(this, trialDays, messageId);
                    mAccountManager.scheduleNextTrialNotification();
                }
                return;

            } else if ("com.valsaro.vvm.intent.action.DISPLAY_NEW_MESSAGES_NOTIFICATION".equals(intent.getAction())) {
                Log.d("Service", "VVM notification intent received.");
                // The reposting flag defaults to false, and nothing is shown without a default
                // account.
                boolean repostingMessageNoti = intent.getBooleanExtra(
                        "com.valsaro.vvm.EXTRA_REPOSTING_MESSAGES_NOTIFICATION", false);
                if (mAccount != null) {
                    VVMNotification.notifyUnreadMessages(getApplicationContext(), mAccount, repostingMessageNoti);
                }
                return;

            } else if ("com.valsaro.vvm.intent.action.NOTIFICATION_DISMISSED".equals(intent.getAction())) {
                Log.d("Service", "VVM notification was DISMISSED by user");
                Preferences pref = Preferences.getPreferences(getApplicationContext());
                // The flag is cleared even without an account; only the counter reset depends on
                // mAccount.
                pref.setShouldShowMessageNotification(false);
                if (mAccount != null) {
                    resetNewMessageCounter(getApplicationContext(), mAccount);
                }
                return;

            } else if ("com.valsaro.vvm.intent.action.RESET_NEW_MESSAGES_COUNTER".equals(intent.getAction())) {
                Log.d("Service", "VVM reset new message counter intent received.");
                if (mAccount != null) {
                    resetNewMessageCounter(getApplicationContext(), mAccount);
                }
                return;
            } else if ("com.valsaro.vvm.intent.action.DISPLAY_ACTIVATION_NOTIFICATION".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: DISPLAY_ACTIVATION_NOTIFICATION");
                boolean wasActivationSuccessful = intent.getBooleanExtra(
                        "com.valsaro.vvm.EXTRA_WAS_ACTIVATION_SUCCESSFUL", false);
                boolean transcriptOnAsSMS = intent.getBooleanExtra("com.valsaro.vvm.EXTRA_TRANSCRIPT_REQUEST", false);
                // Posted regardless of account state, and both flags default to false.
                VVMNotification.postActivationNotification(getApplicationContext(), wasActivationSuccessful, transcriptOnAsSMS);
                return;
            }

            // Reached by every action without an early return above, including the SMS status,
            // timeout and transcript-copy actions. SmsService is stopped after the network
            // dispatch returns, whichever branch ran.
            startNetworkOperation(intent, controller);
            stopService(new Intent(this, SmsService.class));
        }
    }

    /**
     * Runs network-backed commands only when Preferences reports the SIM ready and not switched.
     * Otherwise it logs a warning, and only ACTIVATE_VVM may still proceed, when an MSISDN check
     * is pending. Actions that match no branch do nothing.
     */
    private void startNetworkOperation(Intent intent, final MessagingController controller) {
        if (Preferences.getPreferences(this).isSimStateReady() && !Preferences.getPreferences(this).isSimSwitch()) {
            if ("com.valsaro.vvm.intent.action.SYNC_INBOX".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_SYNC_INBOX");
                }

                if (mAccount == null || !mAccount.isActivated()) {
                    stopService(new Intent(this, SmsService.class));
                } else {
                    // processPendingCommands is called before the INBOX sync. The sync outcome
                    // reaches mListener, which broadcasts it.
                    controller.processPendingCommands(mAccount);
                    controller.synchronizeMailbox(mAccount, "INBOX", mListener);
                }

            } else if ("com.valsaro.vvm.intent.action.SET_PIN".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_SET_PIN");
                }
                String oldPassword = intent.getStringExtra("com.valsaro.vvm.intent.extra.OLD_PIN");
                // An empty or null old PIN fails at once through the Listener, giving a failed
                // SET_PIN_STATUS broadcast with the old-PIN message. With a non-empty old PIN but
                // no account, nothing is broadcast.
                if (TextUtils.isEmpty(oldPassword)) {
                    mListener.changeTUIPassFailed(mAccount, getString(R.string.account_setup_old_pin_not_valid));
                } else {
                    String newPassword = intent.getStringExtra("com.valsaro.vvm.intent.extra.NEW_PIN");
                    if (mAccount != null) {
                        controller.changeTUIPassword(mAccount, oldPassword, newPassword, mListener);
                    }
                }

            } else if ("com.valsaro.vvm.intent.action.DOWNLOAD_ATTACHMENT".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_DOWNLOAD_ATTACHMENT");
                }
                String id = intent.getStringExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID");
                if (mAccount != null && mAccount.isActivated()) {
                    // The registered mListener handles loadMessageForViewFinished and
                    // loadMessageForViewFailed by broadcasting DOWNLOAD_ATTACHMENT_STATUS.
                    controller.loadMessageForView(mAccount, "INBOX", id, null);
                }

            } else if ("com.valsaro.vvm.intent.action.CLOSE_NUT".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_CLOSE_NUT");
                }
                if (mAccount != null) {
                    // readyForNUTClosed is called before closeNUT, and the controller reports back
                    // through mListener.
                    mAccountManager.readyForNUTClosed();
                    controller.closeNUT(mAccount, mListener);
                }
            } else if ("com.valsaro.vvm.intent.action.SYNC_GREETINGS".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_SYNC_GREETINGS");
                }
                if (mAccount != null && mAccount.isActivated()) {
                    controller.synchronizeMailbox(mAccount, "Greetings", mListener);
                }
            } else if ("com.valsaro.vvm.intent.action.UPLOAD_GREETING".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_UPLOAD_GREETING");
                }
                if (mAccount != null && mAccount.isActivated()) {
                    String uri = intent.getStringExtra("com.valsaro.vvm.intent.extra.GREETING_URI");
                    if (uri != null) {
                        boolean turnOnGreeting = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", false);
                        boolean drivingMode = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SET_DRIVING_MODE",
                                false);
                        String label = intent.getStringExtra("com.valsaro.vvm.intent.extra.LABEL");
                        String id = intent.getStringExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID");
                        controller.uploadGreeting(mAccount, uri, turnOnGreeting, drivingMode, label, id);
                    }
                }

            } else if ("com.valsaro.vvm.intent.action.RENAME_GREETING".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_RENAME_GREETING");
                }
                if (mAccount != null && mAccount.isActivated()) {
                    String uri = intent.getStringExtra("com.valsaro.vvm.intent.extra.GREETING_URI");
                    if (uri != null) {
                        boolean turnOnGreeting = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", false);
                        boolean drivingMode = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SET_DRIVING_MODE",
                                false);
                        String label = intent.getStringExtra("com.valsaro.vvm.intent.extra.LABEL");
                        String id = intent.getStringExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID");
                        controller.renameGreeting(mAccount, uri, turnOnGreeting, drivingMode, label, id);
                    }
                }

            } else if ("com.valsaro.vvm.intent.action.TOGGLE_ACTIVE_GREETING".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_TOGGLE_ACTIVE_GREETING");
                }
                if (mAccount != null && mAccount.isActivated()) {
                    boolean turnOnGreeting = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", false);
                    String id = intent.getStringExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID");
                    controller.turnOnOffGreeting(mAccount, id, false, turnOnGreeting);
                }

            } else if ("com.valsaro.vvm.intent.action.RUN_PENDING_COMMANDS".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_RUN_PENDING_COMMANDS");
                }
                // While this flag is set, the whole pending-PVM and pending-command path below is
                // skipped for this run.
                if (Preferences.getPreferences(this).isAddVVMSocPending()) {
                    Log.d("VVM", "AddVVMSocPending is set");
                    Uri uri = Uri.parse(
                            "http://selfhelp.carrier.example/myaccountservice/myaccountservice/valuebundles/MSISDN");

                    // The flag is cleared only after cellular routing to that host succeeds and
                    // addSoc(1) is called. If routing fails, the flag stays set and the next
                    // RUN_PENDING_COMMANDS tries again.
                    if (controller.routeTrafficViaCellular(uri.getHost())) {
                        Log.d("VVM", "should have cellular route, calling mAccountManager.addSoc()");
                        mAccountManager.addSoc(1);
                        Log.d("VVM", "clear AddVVMSocPending");
                        Preferences.getPreferences(this).setAddVVMSocPending(false);
                    }
                } else {
                    // -1 marks that no request is pending. The stored value is reset to -1 before
                    // dispatch, so a request whose cellular routing fails is not kept for a later
                    // run.
                    int pr = Preferences.getPreferences(this).getPendingPVMRequest();
                    if (pr != -1) {
                        Preferences.getPreferences(this).setPendingPVMRequest(-1);
                        switch (pr) {
                            case 0:
                                if (VVM.DEBUG) {
                                    Log.d("VVM", "found PENDING_ADD_PVM_SOC");
                                }
                                Uri roamUri = Uri.parse(MyAccountService.HOST_SERVER);
                                if (controller.routeTrafficViaCellular(roamUri.getHost())) {
                                    mAccountManager.addSoc(2);
                                }
                            break;

                            case 1:
                                if (VVM.DEBUG) {
                                    Log.d("VVM", "found PENDING_REMOVE_PVM_SOC");
                                }
                                Uri rUri = Uri.parse(MyAccountService.HOST_SERVER);
                                if (controller.routeTrafficViaCellular(rUri.getHost())) {
                                    mAccountManager.removePVMSoc();
                                }
                            break;

                            case 2:
                                if (VVM.DEBUG) {
                                    Log.d("VVM", "found PENDING_USER_STATUS_CHECK");
                                }
                                Uri uri = Uri.parse(MyAccountService.HOST_SERVER);
                                if (controller.routeTrafficViaCellular(uri.getHost())) {
                                    mAccountManager.requestUserStatusCheck();
                                }
                            break;

                            default:
                        }
                    }
                    // Pending controller commands follow only for a user status check (2) or when
                    // no request was pending (-1); an add (0) or remove (1) request ends the run
                    // without them. For example, pr 0 routes traffic, calls addSoc(2) and skips
                    // processPendingCommands.
                    if (pr == 2 || pr == -1) {
                        if (mAccount != null && mAccount.isActivated()) {
                            if (VVM.DEBUG) {
                                Log.d("VVM", "have an activated account, processPendingCommands()");
                            }
                            controller.processPendingCommands(mAccount);
                        }
                    }
                }
                // Called on every path through this action, including those that never routed
                // traffic over cellular.
                controller.doneUsingNetwork();

            } else if ("com.valsaro.vvm.intent.action.RUN_PENDING_SMS_COMMANDS".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_RUN_PENDING_SMS_COMMANDS");
                }
                Preferences pref = Preferences.getPreferences(this);
                // The flag is cleared before actionActivateVVM queues a new ACTIVATE_VVM intent,
                // which this service handles after the current one finishes.
                if (pref.isAccountActivationPending()) {
                    pref.setAccountActivationPending(false);
                    actionActivateVVM(getApplicationContext());
                }

            } else if ("com.valsaro.vvm.intent.action.DELETE_GREETING".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_DELETE_GREETING");
                }
                if (mAccount != null && mAccount.isActivated()) {
                    String uid = intent.getStringExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID");
                    controller.deleteGreeting(mAccount, uid);
                }

            } else if ("com.valsaro.vvm.intent.action.ADD_PVM_SOC".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_ADD_PVM_SOC");
                }
                mAccountManager.addSoc(2);

            } else if ("com.valsaro.vvm.intent.action.REMOVE_PVM_SOC".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_REMOVE_PVM_SOC");
                }
                mAccountManager.removePVMSoc();

            } else if ("com.valsaro.vvm.intent.action.ACTIVATE_VVM".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_ACTIVATE_VVM");
                }
                mAccountManager.activateAccount();

            } else if ("com.valsaro.vvm.intent.action.CHECK_USER_STATUS".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_CHECK_USER_STATUS");
                boolean skipTrialSubscription = intent.getBooleanExtra(
                        "com.valsaro.vvm.EXTRA_SKIP_TRIAL_SUBSCRIPTION", false);
                // Only an existing but non-activated account blocks the check; with a null account
                // the request is still made.
                if (mAccount != null && !mAccount.isActivated()) {
                    Log.d("VVM", "*** MailService: ACTION_UPDATE_USER_STATUS ignored (account might be disabled)");
                } else {
                    mAccountManager.requestUserStatusCheck(skipTrialSubscription);
                }
                
            } else if ("com.valsaro.vvm.intent.action.CHECK_USER_STATUS_RETRY".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_CHECK_USER_STATUS_RETRY");
                boolean skipTrialSubscription = intent.getBooleanExtra(
                        "com.valsaro.vvm.EXTRA_SKIP_TRIAL_SUBSCRIPTION", false);
                Log.d("VVM", "*** MailService: EXTRA_SKIP_TRIAL_SUBSCRIPTION: " + skipTrialSubscription);
                // Same rule as CHECK_USER_STATUS, but the call goes to
                // requestUserStatusCheckFromRetry.
                if (mAccount != null && !mAccount.isActivated()) {
                    Log.d("VVM", 
                            "*** MailService: ACTION_REQUEST_USER_STATUS_CHECK ignored (account might be disabled)");
                } else {
                    mAccountManager.requestUserStatusCheckFromRetry(skipTrialSubscription);
                }
                
            } else if ("com.valsaro.vvm.intent.action.GET_VM2E_STATUS".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_GET_VM2E_STATUS");
                if (mAccount != null && !mAccount.isActivated()) {
                    Log.d("VVM", "*** MailService: ACTION_GET_VM2E_STATUS ignored (account might be disabled)");
                } else {
                    mAccountManager.requestGetVM2EmailStatus(false);
                }
                
            } else if ("com.valsaro.vvm.intent.action.GET_VM2E_STATUS_RETRY".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_GET_VM2E_STATUS_RETRY");
                if (mAccount != null && !mAccount.isActivated()) {
                    Log.d("VVM", "*** MailService: ACTION_GET_VM2E_STATUS_RETRY "
                            + "ignored (account might be disabled)");
                } else {
                    mAccountManager.requestGetVM2EmailStatus(true);
                }
                
            } else if ("com.valsaro.vvm.intent.action.PUT_VM2E_STATUS".equals(intent.getAction())) {
                Log.d("VVM", "*** MailService: ACTION_PUT_VM2E_STATUS");
                // Enabling is the default when the extra is absent, and the account state is not
                // checked.
                boolean enable = intent.getBooleanExtra("com.valsaro.vvm.EXTRA_VM2E_ENABLEMENT_STATUS", true);
                ArrayList<String> emails = intent.getStringArrayListExtra("com.valsaro.vvm.EXTRA_VM2E_ADDRESSES");
                mAccountManager.putVM2EmailStatus(enable, emails);

            } else if ("com.valsaro.vvm.intent.action.SIM_SWAP".equals(intent.getAction())) {
                if (VVM.DEBUG) {
                    Log.d("VVM", "*** MailService: ACTION_SIM_SWAP");
                }
                mAccountManager.onSimSwapped();
            }
        } else {
            Log.w("VVM", "MailService: SIM not ready or switched");
            // Only ACTIVATE_VVM can get past a not-ready or switched SIM, and only while an MSISDN
            // check is still needed.
            if ("com.valsaro.vvm.intent.action.ACTIVATE_VVM".equals(intent.getAction())) {
                if (Preferences.getPreferences(this).isMsisdnCheckNeeded()) {
                    if (VVM.DEBUG) {
                        Log.d("VVM", "*** MailService: ACTION_ACTIVATE_VVM (allowed for MSISDN check)");
                    }
                    mAccountManager.activateAccount();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session is closed on an AsyncTask, off the main thread where onDestroy runs. Only
        // the account still held in mAccount is closed.
        if (mAccount != null) {
            class CloseConnectionsInBg extends AsyncTask<Account, Void, Void> {
                @Override
                protected Void doInBackground(Account... account) {
                    controller.closeSession(account[0]);
                    return null;
                }
            }
            new CloseConnectionsInBg().execute(mAccount);
        }
        // Removed after the close task has been launched; that task uses the controller, not the
        // listener.
        controller.removeListener(mListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Zeroes the stored new-message count of the account's local INBOX folder. A
     * MessagingException is logged at debug level and otherwise ignored, so callers get no failure
     * signal.
     */
    private void resetNewMessageCounter(Context context, final Account account) {
        try {
            LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), context, null);
            final LocalStore.LocalFolder inboxFolder = (LocalStore.LocalFolder) localStore.getFolder("INBOX");
            inboxFolder.setNewMessageCount(0);

        } catch (MessagingException e) {
            Log.d("Mail Service", "reset number of new messages", e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for each queued intent in turn, and the next intent waits
        // until handleCommand returns.
        handleCommand(intent);
    }

    /**
     * Turns MessagingController callbacks into status broadcasts and account updates; callbacks
     * not overridden here keep MessagingListener's behaviour.
     */
    class Listener extends MessagingListener {
        @Override
        public void loadMessageForViewFailed(com.gardeza.service.vvm.Account account, String folder, String uid,
                String message) {
            broadcastDownloadAttachmentStatus(MailService.this, false);
        }

        @Override
        public void loadMessageForViewFinished(com.gardeza.service.vvm.Account account, String folder, String uid,
                Message message) {
            broadcastDownloadAttachmentStatus(MailService.this, true);
        }
        
        @Override
        public void synchronizeMailboxFinished(com.gardeza.service.vvm.Account account, String folder,
                int totalMessagesInMailbox, int numUnreadMessages, int numNewMessages, 
                int usedSpace, boolean hasNewMessage) {
            Log.d("VVM", "*** MailService: synchronizeMailboxFinished (" + folder + "): total="
                    + totalMessagesInMailbox + " new=" + numNewMessages);
            // Folder names are compared case-insensitively, and results for any folder other than
            // INBOX or Greetings produce no broadcast.
            if (folder.equalsIgnoreCase("INBOX")) {
                broadcastSyncInboxStatus(MailService.this, true);

                // The storage check and widget update run on every successful INBOX sync, with or
                // without new messages.
                VVMNotification.validateVvmStorageState(MailService.this, usedSpace);
                VVMWidget.updateWidget(getApplicationContext(), Integer.valueOf(numUnreadMessages));
                // Show a notification for new messages only when no session is active.
                if (hasNewMessage && VVMSession.isSessionEnded()) {
                    Preferences pref = Preferences.getPreferences(getApplicationContext());
                    // Sets the flag that NOTIFICATION_DISMISSED clears, so dismissals and
                    // new-message syncs switch it back and forth.
                    pref.setShouldShowMessageNotification(true);
                    Log.d("MailService","synchronizeMailbox showNotification: " +  pref.shouldShowMessageNotification());
                    VVMNotification.postNotification(MailService.this, numUnreadMessages, numNewMessages,
                            false);
                }
            } else if (folder.equalsIgnoreCase("Greetings")) {
                broadcastSyncGreetingsStatus(MailService.this, true);
            }
        }

        @Override
        public void synchronizeMailboxFailed(com.gardeza.service.vvm.Account account, String folder, Exception e) {
            Log.d("VVM", "*** MailService: synchronizeMailboxFailed (" + folder + ")");
            if (folder.equalsIgnoreCase("INBOX")) {
                broadcastSyncInboxStatus(MailService.this, false);
            } else if (folder.equalsIgnoreCase("Greetings")) {
                broadcastSyncGreetingsStatus(MailService.this, false);
            }
        }

        @Override
        public void changeTUIPassCompleted(com.gardeza.service.vvm.Account account, String newPassword) {
            // The new PIN is stored on the account and saved to preferences before the success
            // broadcast goes out.
            account.setTUIPass(newPassword);
            account.save(Preferences.getPreferences(MailService.this));

            // For an account in provision status N, a finished PIN change sets the setup stage to
            // 1. A finished NUT close sets it to 0 and a finished active-greeting change sets it
            // to 2, in the callbacks below.
            if (account.getProvisionStatus() == Account.ProvisionStatus.N) {
                account.setSetupStage(1);
            }
            broadcastSetPinStatus(MailService.this, true, null);
        }

        @Override
        public void changeTUIPassFailed(com.gardeza.service.vvm.Account account, String message) {
            broadcastSetPinStatus(MailService.this, false, message);
        }

        @Override
        public void closeNUTCompleted(com.gardeza.service.vvm.Account account) {
            if (account.getProvisionStatus() == Account.ProvisionStatus.N) {
                account.setSetupStage(0);
            }
        }

        @Override
        public void closeNUTFailed(com.gardeza.service.vvm.Account account, String message) {
            // Reports the account as disabled; the zero lengths are not attached, because
            // broadcastAccountStatus adds them only when enabled is true.
            broadcastAccountStatus(MailService.this, 0, 0,  0,  false);
        }

        @Override
        public void setActiveGreetingCompleted(com.gardeza.service.vvm.Account account) {
            if (account.getProvisionStatus() == Account.ProvisionStatus.N) {
                account.setSetupStage(2);
            }
            broadcastSetActiveGreetingStatus(MailService.this, true);
        }

        @Override
        public void setActiveGreetingFailed(com.gardeza.service.vvm.Account account) {
            broadcastSetActiveGreetingStatus(MailService.this, false);
        }

        @Override
        public void toggleActiveGreetingCompleted(com.gardeza.service.vvm.Account account) {
            broadcastToggleActiveGreetingStatus(MailService.this, true);
        }

        @Override
        public void toggleActiveGreetingFailed(com.gardeza.service.vvm.Account account) {
            broadcastToggleActiveGreetingStatus(MailService.this, false);
        }
    }
}
