// Local stand-in for First Orion libcyd's SMSChallengeBroadcastReceiver (libcyd is not served here).
package com.firstorion.libcyd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Verifies the phone number by SMS: {@link #begin(Context, String)} sends a data SMS with a random
 * code to the number, and the challenge completes when that SMS comes back to this device. The
 * receiver, once {@link #register(Context, SMSChallengeBroadcastReceiverOptions) registered},
 * listens for it. Results go to the {@link ChallengeResponseHandler} on the main thread; a
 * challenge whose SMS has not come back within {@link #CHALLENGE_TIMEOUT_MS} fails.
 */
public class SMSChallengeBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "CYDStandIn";
    private static final String DATA_SMS_RECEIVED_ACTION = "android.intent.action.DATA_SMS_RECEIVED";
    /** Port of the challenge data SMS. */
    static final short CHALLENGE_PORT = 16100;
    static final long CHALLENGE_TIMEOUT_MS = 60000;

    private final ChallengeResponseHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private boolean registered;
    private Runnable pendingTimeout;

    public SMSChallengeBroadcastReceiver(ChallengeResponseHandler handler) {
        this.handler = handler;
    }

    public void register(Context context, SMSChallengeBroadcastReceiverOptions options) {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(DATA_SMS_RECEIVED_ACTION);
        filter.addDataScheme("sms");
        filter.addDataAuthority("*", String.valueOf(CHALLENGE_PORT));
        context.getApplicationContext().registerReceiver(this, filter);
        registered = true;
    }

    public void unregister(Context context) {
        cancelTimeout();
        if (!registered) {
            return;
        }
        registered = false;
        try {
            context.getApplicationContext().unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "challenge receiver was not registered");
        }
    }

    /**
     * Starts a challenge of the given number. The initiation result is delivered asynchronously.
     */
    public void begin(Context context, final String phoneNumber) {
        final Context appContext = context.getApplicationContext();
        if (TextUtils.isEmpty(phoneNumber) || !PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onChallengeInitiationFailed(phoneNumber, ChallengeFailureReason.InvalidPhoneNumber,
                            ChallengeFailureRemedyKind.CheckPhoneNumber);
                }
            });
            return;
        }

        final CYDApplication application = CYDApplication.getInstance();
        final String code = String.format(Locale.US, "CYD%016x", random.nextLong());
        application.startChallenge(appContext, phoneNumber, code);
        try {
            SmsManager.getDefault().sendDataMessage(phoneNumber, null, CHALLENGE_PORT,
                    code.getBytes(StandardCharsets.US_ASCII), null, null);
        } catch (RuntimeException e) {
            Log.w(TAG, "challenge SMS not sent", e);
            application.abandonChallenge(appContext, code);
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onChallengeInitiationFailed(phoneNumber, ChallengeFailureReason.MessageNotSent,
                            ChallengeFailureRemedyKind.RetryLater);
                }
            });
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                handler.onChallengeInitiationSucceeded(phoneNumber);
            }
        });

        cancelTimeout();
        pendingTimeout = new Runnable() {
            @Override
            public void run() {
                pendingTimeout = null;
                if (application.abandonChallenge(appContext, code)) {
                    handler.onChallengeCompletionFailed(phoneNumber, ChallengeFailureReason.ResponseTimeout,
                            ChallengeFailureRemedyKind.RetryLater);
                }
            }
        };
        mainHandler.postDelayed(pendingTimeout, CHALLENGE_TIMEOUT_MS);
    }

    /**
     * Completes the pending challenge when a data SMS on the challenge port carries its code.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !DATA_SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Uri data = intent.getData();
        if (data != null && data.getPort() != -1 && data.getPort() != CHALLENGE_PORT) {
            return;
        }
        Bundle extras = intent.getExtras();
        Object[] pdus = (extras != null) ? (Object[]) extras.get("pdus") : null;
        if (pdus == null) {
            return;
        }
        String format = extras.getString("format");
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
            if (message == null || message.getUserData() == null) {
                continue;
            }
            String payload = new String(message.getUserData(), StandardCharsets.US_ASCII);
            final String phoneNumber = CYDApplication.getInstance().completeChallenge(context.getApplicationContext(), payload);
            if (phoneNumber != null) {
                cancelTimeout();
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onChallengeCompletionSucceeded(phoneNumber);
                    }
                });
                return;
            }
        }
    }

    private void cancelTimeout() {
        if (pendingTimeout != null) {
            mainHandler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
