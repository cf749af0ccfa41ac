/*
 * Receives GCM push payloads, parses them and dispatches each one by type and subtype to a
 * PushMessageHandler. The time of every dispatched push is recorded so the inactivity check in
 * InboxSyncSolicitor can see it. When MVVM is not ready, it sends a STATUS SMS and, outside the
 * fallback flow, runs the activation flow in the background before dispatching. It also manages
 * the registration token by enqueuing GcmRegistrationService and HandleRegistrationTokenService
 * work. A failed token send is retried with growing delays through a Handler on the main looper;
 * that Handler, the ResultReceiver callbacks and the canHandlingRegistrationToken flag share the
 * state of this retry chain.
 */
package com.valsaro.vvm.application.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.SmsController;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.gcm.json.JsonPushMessageConverter;
import com.valsaro.vvm.application.gcm.json.NmsEvent;
import com.valsaro.vvm.application.gcm.json.PushMessage;
import com.valsaro.vvm.application.gcm.json.PushMessageWrapper;
import com.valsaro.vvm.application.nms.FlowController;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.sms.SmsContract;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushNotificationController extends ContextWrapper {
    private static final String TAG = PushNotificationController.class.getSimpleName();

    /**
     * Retry delays in minutes, indexed by retry count; indexes past the end reuse the last value,
     * 60 minutes.
     */
    private static final int[] DELAY_TIMES = {1, 5, 15, 60};
    /**
     * Used as Message.what for queued token retries; the pending-retry check and the stop method
     * both key on it.
     */
    private static final int REGISTRATION_TOKEN_MSG_ID = PushNotificationController.class.hashCode();
    private final Handler mainHandler;
    /**
     * Cleared by stopHandlingRegistrationToken and set again by handleRegistrationToken; while
     * false, queued retries and late send results enqueue no further send. It is read from the
     * Handler callback and from the ResultReceiver callback.
     */
    private final AtomicBoolean canHandlingRegistrationToken = new AtomicBoolean(true);

    protected GcmRegistrationStateManager registrationManager;

    /**
     * Builds the retry Handler on the context's main looper, then setup creates the registration
     * state manager from this wrapper.
     */
    public PushNotificationController(Context context) {
        super(context);
        this.mainHandler = createHandleRegistrationTokenTask(context);
        setup();
    }

    protected void setup() {
        registrationManager = new GcmRegistrationStateManager(this);
    }

    /**
     * Drops payloads that fail to parse or that lack a type or subtype. If MVVM is not ready, the
     * push goes to checkActivationFlow only outside the fallback flow; inside it, the push is
     * dropped. Only a ready MVVM dispatches at once.
     */
    public void handlePushNotification(String notificationJson, Context context) {
        PushMessageWrapper pushMessageWrapper = JsonPushMessageConverter.tryToParse(notificationJson);
        if (pushMessageWrapper == null) {
            return;
        }
        PushMessage pushMessage = pushMessageWrapper.pushMessage;
        if (noPnsTypes(pushMessage)) return;

        boolean mvvmReady = Preferences.getPreferences(this).isMVVMReady();
        boolean isLastDeviceTypeKnown = SmsController.isLastDeviceTypeKnown(context);
        VVMLog.d("VVM_GCM", "Received GCM push, MVVM is ready: "+mvvmReady+", isLastDeviceTypeKnown: "+isLastDeviceTypeKnown);
        // Example: fallback flow, device type unknown, MVVM ready: the SMS is sent and the push is
        // still dispatched below.
        if (VMASFallbackFlowController.getInstance(this).isFallbackFlowType() && !isLastDeviceTypeKnown) {
            VVMLog.d("VVM_GCM", "Fallback flow active and DT unknown, sending STATUS SMS");
            sendStatusSMS();
        }

        if (!mvvmReady) {
            if (!VMASFallbackFlowController.getInstance(this).isFallbackFlowType()) {
                VVMLog.d("VVM_GCM", "Sending STATUS SMS");
                sendStatusSMS();
                checkActivationFlow(pushMessage);
            }
            return;
        }

        proceedWithPush(pushMessage);
    }

    /**
     * Both listener callbacks are empty, so send results and failures are neither logged nor
     * retried here.
     */
    private void sendStatusSMS() {
        new SmsController().sendSms(SmsContract.PrefixValue.STATUS, getApplicationContext(), new ResultListener<Void>() {
            @Override
            public void onException(Exception e) {

            }

            @Override
            public void onResult(Void result) {

            }
        });
    }

    // Waits in the background for the activation flow result, then handles the push
    void checkActivationFlow(final PushMessage pushMessage) {
        AsyncTask<PushMessage, Object, PushMessage> asyncTask = new AsyncTask<PushMessage, Object, PushMessage>() {

            // Created in onPreExecute on the main thread and used from doInBackground; its
            // listener releases latch once the flow reports a result.
            FlowController flowController;
            final CountDownLatch latch = new CountDownLatch (1);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                flowController = new FlowController(getApplicationContext());

                flowController.setListener(new FlowController.Listener() {
                    @Override
                    public void onResult(final boolean mvvmReady) {
                        // The push is dispatched whether or not the flow reports ready; the value
                        // is only logged.
                        VVMLog.d("VVM_GCM", "Checking MVVM status after GCM push result - "+(mvvmReady? "ready" : "not ready"));
                        latch.countDown();
                    }
                });
            }

            @Override
            protected PushMessage doInBackground(PushMessage... params) {
                flowController.checkActivationFlow();
                try {
                    // Waits with no timeout, so the push is dispatched only after the listener
                    // fires or the thread is interrupted.
                    latch.await();
                } catch (InterruptedException e) {
                    VVMLog.e(TAG, "Thread interrupted!", e);
                    // Restores the interrupt flag; the push is still returned and dispatched.
                    Thread.currentThread().interrupt();
                }
                return params[0];
            }

            @Override
            protected void onPostExecute(PushMessage pushMessage) {
                // AsyncTask runs onPostExecute on the main thread, so the handlers are invoked
                // there.
                proceedWithPush(pushMessage);
            }
        };
        asyncTask.execute(pushMessage);
    }

    /**
     * pnsType must be non-null, because a switch on a null String throws; handlePushNotification
     * filters that case out. Unknown types dispatch nothing, yet the last push date is still
     * saved.
     */
    void proceedWithPush(PushMessage pushMessage) {
        switch (pushMessage.pnsType) {
            case "VM":
                onVMType(pushMessage);
                break;
            case "FAX":
                onFAXType(pushMessage);
                break;
        }

        saveLastPushDate();
    }

    /**
     * Stores now as the last push date, which InboxSyncSolicitor compares against its inactive
     * period.
     */
    private void saveLastPushDate() {
        long nowTime = java.util.Calendar.getInstance().getTimeInMillis();
        getPreferences().setLastPushDate(nowTime);
    }

    /**
     * Any other fax subtype is ignored.
     */
    private void onFAXType(PushMessage pushMessage) {
        switch (pushMessage.pnsSubtype) {
            case "FAXD":
                onFaxDeliveryReport(pushMessage);
                break;
            case "FAX":
                onFax(pushMessage);
                break;
        }
    }

    private void onVMType(PushMessage pushMessage) {

        // VMG and VVG both go to the greeting handler; any other subtype is ignored.
        switch(pushMessage.pnsSubtype) {
            case "VVM":
                onVoicemail(pushMessage);
                break;
            case "VMTT":
                onTextVoicemail(pushMessage);
                break;
            case "VMG":
                onGreeting(pushMessage);
                break;
            case "VVG":
                onGreeting(pushMessage);
                break;
            case "VVMP":
                onPinChange(pushMessage);
                break;
            case "VVME":
                onEmail(pushMessage);
                break;
        }
    }

    /**
     * Incoming faxes trigger an inbox sync; a fax whose message direction is Out is only logged.
     */
    private void onFax(PushMessage pushMessage) {
        use(new VoicemailPushMessageHandler(getBaseContext()) {
            private static final String OUT = "Out";

            @Override
            public void syncInbox(NmsEvent nmsEvent) {
                if(isFaxOriginated(nmsEvent)) {
                    VVMLog.d("VVM", "Push notification: new fax originated message");
                } else {
                    VVMLog.d("VVM", "Push notification: new fax terminating message: syncing inbox");
                    synchronizeInbox();
                }
            }

            private boolean isFaxOriginated(NmsEvent nmsEvent) {
                // A missing changed object or message counts as incoming.
                return nmsEvent.changedObject != null
                        && nmsEvent.changedObject.message != null
                        && (OUT).equals(nmsEvent.changedObject.message.direction);
            }
        }).handle(pushMessage);
    }

    /**
     * Delivery reports are only logged; no inbox sync is started.
     */
    private void onFaxDeliveryReport(PushMessage pushMessage) {
        use(new VoicemailPushMessageHandler(getBaseContext()) {
            @Override
            public void syncInbox(NmsEvent nmsEvent) {
                    VVMLog.d("VVM", "Push notification: new fax delivery report message");
            }
        }).handle(pushMessage);

    }

    private void onEmail(PushMessage pushMessage) {
        use(new EmailAddressPushMessageHandler(getBaseContext())).handle(pushMessage);
    }

    private void onPinChange(PushMessage pushMessage) {
        use(new PinChangePushMessageHandler(this)).handle(pushMessage);
    }

    private void onGreeting(PushMessage pushMessage) {
        use(new GreetingPushMessageHandler(this)).handle(pushMessage);
    }

    private void onVoicemail(PushMessage pushMessage) {
        use(new VoicemailPushMessageHandler(getBaseContext()) {
            @Override
            public void syncInbox(NmsEvent nmsEvent) {
                    VVMLog.d("VVM", "Push notification: new voicemail message: syncing inbox");
                    synchronizeInbox();
            }
        }).handle(pushMessage);
    }

    private void onTextVoicemail(PushMessage pushMessage) {
        use(new VoicemailPushMessageHandler(getBaseContext()) {
            @Override
            public void syncInbox(NmsEvent nmsEvent) {
                VVMLog.d("VVM", "Push notification: new voicemail to text message: syncing inbox");
                synchronizeInbox();
            }
        }).handle(pushMessage);
    }

    /**
     * The same MailService call as InboxSyncSolicitor.syncInbox, with a null second argument.
     */
    private void synchronizeInbox() {
        MailService.actionSyncInbox(getBaseContext(), null);
    }

    private boolean noPnsTypes(PushMessage pushMessage) {
        return pushMessage.pnsType == null || pushMessage.pnsSubtype == null;
    }

    /**
     * Returns its argument unchanged. Every handler passes through here, so a subclass can
     * override it to substitute or wrap handlers.
     */
    public PushMessageHandler use(PushMessageHandler obj) {
        return obj;
    }


    /**
     * Forwards to forceRegistrationIdUpdate, whose CanSendSameToken extra is what lets an
     * unchanged token be sent again.
     */
    public void forceRegistrationIdUpdateEvenWithSameToken() {
        forceRegistrationIdUpdate();
    }

    /**
     * Does nothing when NMS is off. Otherwise it enqueues token registration with CanSendSameToken
     * set, then enqueues a register request carrying the currently stored token and the MSISDN
     * saved from the server.
     */
    private void forceRegistrationIdUpdate() {
        if (isNMSDisabled()) return;

        Intent intent = new Intent(this, GcmRegistrationService.class);
        intent.putExtra("CanSendSameToken",true);
        GcmRegistrationService.enqueueWork(getApplicationContext(), intent);
        String gcmRegistrationToken = new GcmRegistrationStateManager(this).getRegistrationId();
        String subscriberNumber = Preferences.getPreferences(this).getSavedMsisdnFromServer();

        Intent registrationTokenIntent = getRegistrationTokenIntent(gcmRegistrationToken,
                                                                    subscriberNumber,
                                                                    "register");
        HandleRegistrationTokenService.enqueueWork(getApplicationContext(), registrationTokenIntent);

    }

    /**
     * Sends an unregister request for the stored token; unlike the register path, no retry
     * receiver is attached.
     */
    public void unregisterGCM() {
        if (isNMSDisabled()) return;

        String gcmRegistrationToken = new GcmRegistrationStateManager(this).getRegistrationId();
        String subscriberNumber = Preferences.getPreferences(this).getSavedMsisdnFromServer();

        Intent registrationTokenIntent = getRegistrationTokenIntent(gcmRegistrationToken,
                                                                    subscriberNumber,
                                                                    "unregister");
        HandleRegistrationTokenService.enqueueWork(getApplicationContext(), registrationTokenIntent);
    }

    /**
     * There are three cases. A token exists but was not sent: it is sent now. A token exists and
     * was sent: nothing happens. No token yet: the default last push date is set and a new token
     * is requested.
     */
    public void requestRegistrationIdIfMissing(Activity activity) {
        if (isNMSDisabled()) return;

        // token was received but not yet sent
        if (!registrationManager.wasTokenSent() && registrationManager.getRegistrationIdFlag()) {
            handleRegistrationToken(activity);
            return;
        } else if (registrationManager.getRegistrationIdFlag())
            return;

        // no token received yet
        setDefaultLastPushDate();
        sendSenderIdIntent();
    }

    /**
     * Saves now only when the stored date is -1. Without this, InboxSyncSolicitor would add its
     * period to -1, stay far below the current epoch time and sync on its first check. With it,
     * the inactive period counts from this call.
     */
    void setDefaultLastPushDate() {
        if (getPreferences().getLastPushDate() != -1l) return;
        saveLastPushDate();
    }

    protected Preferences getPreferences() {
        return Preferences.getPreferences(this);
    }

    /**
     * Enqueues GcmRegistrationService with an empty intent, so CanSendSameToken is absent.
     */
    protected void sendSenderIdIntent() {
        Intent tmpService = new Intent();
        GcmRegistrationService.enqueueWork(getApplicationContext(), tmpService);
    }

    public void handleRegistrationToken(Activity contextWrapper) {
        handleRegistrationToken(contextWrapper, registrationManager.getRegistrationId());
    }

    public void handleRegistrationToken(Activity contextWrapper, String gcmRegistrationToken) {
        // A queued retry means a send chain is already running, so no second chain is started.
        if (mainHandler.hasMessages(REGISTRATION_TOKEN_MSG_ID)) {
            return;
        }
        handleRegistrationToken(contextWrapper, gcmRegistrationToken, 0);
    }

    /**
     * Static form that accepts null, for callers that may hold no controller.
     */
    public static void stopHandlingRegistrationToken(@Nullable PushNotificationController pushNotificationController) {
        if (pushNotificationController == null) return;
        pushNotificationController.stopHandlingRegistrationToken();
    }

    /**
     * Without the write-settings permission, the token is marked unsent and system settings are
     * opened, so a later requestRegistrationIdIfMissing can send it again. Otherwise the flag is
     * set again, undoing an earlier stop, before the first send.
     */
    protected void handleRegistrationToken(Activity activity, final String token, final int delayIndex) {
        if (isNMSDisabled()) return;

        if (hasNotAllRequiredPermissions()) {
            registrationManager.saveTokenWasSent(false);
            PermissionHandler.getInstance().openSystemSettingsForWritePermissions(activity);
            VVMLog.d("VVM_GCM", "Token ID registration finished with errors: No sufficient permissions");
            return;
        }
        canHandlingRegistrationToken.set(true);
        // The sender id is read only for logging.
        String senderId = getResources().getString(R.string.google_app_id);
        VVMLog.d("VVM_GCM", "Using GCM sender id: "+senderId);
        VVMLog.d("VVM_GCM", "Token ID sending started.");
        handleRegistrationTokenAsync(token, delayIndex);
    }

    protected void handleRegistrationTokenAsync(final String token, final int delayIndex) {
        // Checked on every attempt, including retries from the Handler, so a stop ends the chain
        // at the next step.
        if (!canHandlingRegistrationToken.get()) return;

        String subscriberNumber = Preferences.getPreferences(this).getSavedMsisdnFromServer();
        Intent registrationTokenIntent = getRegistrationTokenIntent(token, subscriberNumber,
                                                                    "register");
        registrationTokenIntent.putExtra("delayIndex", toString());
        // With a null Handler, onReceiveResult runs on whichever thread sends the result. Result
        // code 0 schedules the next retry; any other code ends the chain.
        registrationTokenIntent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if(resultCode == 0)
                    repeatAfterDelay(token, delayIndex);
            }
        });
        HandleRegistrationTokenService.enqueueWork(getApplicationContext(), registrationTokenIntent);
    }

    /**
     * Shared by register and unregister requests; each carries action, token and msisdn extras for
     * HandleRegistrationTokenService.
     */
    @NonNull
    private Intent getRegistrationTokenIntent(String token, String subscriberNumber, String action ) {
        Intent registrationTokenIntent = new Intent(getApplicationContext(), HandleRegistrationTokenService.class);
        registrationTokenIntent.putExtra("action", action);
        registrationTokenIntent.putExtra("token", token);
        registrationTokenIntent.putExtra("msisdn", subscriberNumber);
        return registrationTokenIntent;
    }

    protected boolean hasNotAllRequiredPermissions() {
        return !PermissionHandler.getInstance().isWriteSettingsOn();
    }

    private void repeatAfterDelay(final String token, final int delayIndex) {
        // Example: a first send with index 0 that returns 0 retries after 60,000 ms with index 1;
        // further failures wait 5 minutes, then 15, then 60 minutes for every later retry.
        int delayInMilliseconds = calculateDelayForRegistrationRepeat(delayIndex);
        VVMLog.d("VVM_GCM", "Next delay for push token "+delayInMilliseconds+" in millis, delayIndex "+delayIndex);
        // arg1 carries the next index and obj the token; the Handler callback unpacks both.
        Message message = mainHandler.obtainMessage(REGISTRATION_TOKEN_MSG_ID, delayIndex + 1, 0, token);
        mainHandler.sendMessageDelayed(message, delayInMilliseconds);
    }

    /**
     * Clamps the index to the last entry. Index 2 gives 15 minutes, 900,000 ms; index 9 gives 60
     * minutes, 3,600,000 ms.
     */
    protected int calculateDelayForRegistrationRepeat(int delayIndex) {
        if (delayIndex >= DELAY_TIMES.length) {
            delayIndex = DELAY_TIMES.length - 1;
        }
        return (int) TimeUnit.MINUTES.toMillis(DELAY_TIMES[delayIndex]);
    }

    public boolean isNMSDisabled() {
        return !BrandFeatures.getInstance().isNMSEnabled();
    }

    /**
     * The callback consumes only retry messages and returns false for all others, leaving them to
     * the Handler itself. Retries call handleRegistrationTokenAsync directly, so they skip the NMS
     * and permission checks.
     */
    @VisibleForTesting
    protected Handler createHandleRegistrationTokenTask(Context context) {
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == REGISTRATION_TOKEN_MSG_ID) {
                    int delayIndex = msg.arg1;
                    String token = msg.obj.toString();
                    handleRegistrationTokenAsync(token, delayIndex);
                    return true;
                } else {
                    return false;
                }
            }
        };

        return new Handler(context.getMainLooper(), callback);
    }

    /**
     * Clearing the queue and the flag together also covers a result that arrives after the stop:
     * it may queue one more message, but that message returns at the flag check.
     */
    private void stopHandlingRegistrationToken() {
        VVMLog.d("VVM_GCM", "Stop handling registration token");
        mainHandler.removeMessages(REGISTRATION_TOKEN_MSG_ID);
        canHandlingRegistrationToken.set(false);
    }
}
