// Local stand-in for First Orion libcyd's CYDApplication (libcyd is not served here).
package com.firstorion.libcyd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The caller-ID application: whether the phone number is verified, whether caller ID is switched
 * on, and the challenge in progress. The state is kept in the app's own shared preferences; there
 * is no First Orion server, so no caller lookups are made and push messages are only logged.
 */
public class CYDApplication {

    private static final String TAG = "CYDStandIn";
    private static final String PREFS_NAME = "libcyd_state";
    private static final String KEY_VERIFIED = "phone_number_verified";
    private static final String KEY_VERIFIED_NUMBER = "verified_phone_number";
    private static final String KEY_ENABLED = "caller_id_enabled";
    private static final String KEY_PENDING_CODE = "pending_challenge_code";
    private static final String KEY_PENDING_NUMBER = "pending_challenge_number";

    /** Data key that marks a push message as one for the caller-ID application. */
    private static final String CYD_MESSAGE_KEY = "cyd";

    private static volatile CYDApplication sInstance;

    private final String appId;
    private final String appVersion;
    private final boolean phoneStateReceiver;
    private final boolean firstOrionFirebase;

    CYDApplication(String appId, String appVersion, boolean phoneStateReceiver, boolean firstOrionFirebase) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.phoneStateReceiver = phoneStateReceiver;
        this.firstOrionFirebase = firstOrionFirebase;
    }

    static void setInstance(CYDApplication application) {
        sInstance = application;
    }

    /**
     * Returns the application built by {@link CYDApplicationBuilder#initializeCallerYD()}, or a
     * plain one (no app id, no push) when it has not been built yet.
     */
    public static CYDApplication getInstance() {
        CYDApplication instance = sInstance;
        if (instance == null) {
            synchronized (CYDApplication.class) {
                if (sInstance == null) {
                    sInstance = new CYDApplication(null, null, false, false);
                }
                instance = sInstance;
            }
        }
        return instance;
    }

    public static boolean isCYDMessage(RemoteMessage message) {
        return message != null && message.getData() != null && message.getData().containsKey(CYD_MESSAGE_KEY);
    }

    public void handlePushMessage(Context context, Map<String, String> data) {
        Log.d(TAG, "push message for " + appId + " " + appVersion + ": " + data
                + " (no caller-ID service here, nothing to update)");
    }

    /**
     * There is no caller-ID server here to register the app's push token with.
     */
    public void refreshExistingToken(Context context) {
        Log.d(TAG, "push token refresh for " + appId + (firstOrionFirebase ? "" : " (no First Orion push)"));
    }

    public void onOverlayPermissionChanged(Context context) {
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        Log.d(TAG, "overlay permission now " + (allowed ? "granted" : "denied")
                + (phoneStateReceiver ? "" : " (no phone state receiver)"));
    }

    public boolean isPhoneNumberVerified(Context context) {
        return prefs(context).getBoolean(KEY_VERIFIED, false);
    }

    public void resetPhoneNumberVerification(Context context) {
        prefs(context).edit()
                .remove(KEY_VERIFIED)
                .remove(KEY_VERIFIED_NUMBER)
                .remove(KEY_PENDING_CODE)
                .remove(KEY_PENDING_NUMBER)
                .apply();
    }

    /**
     * Caller ID is on once the number is verified, until it is switched off.
     */
    public boolean getIsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public void setIsEnabled(Context context, boolean isEnabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, isEnabled).apply();
    }

    // challenge state, used by SMSChallengeBroadcastReceiver

    void startChallenge(Context context, String phoneNumber, String code) {
        prefs(context).edit()
                .putString(KEY_PENDING_NUMBER, phoneNumber)
                .putString(KEY_PENDING_CODE, code)
                .commit();
    }

    /**
     * Completes the pending challenge when the received payload is its code.
     *
     * @return the challenged phone number, or null when no pending challenge has that code
     */
    synchronized String completeChallenge(Context context, String payload) {
        SharedPreferences prefs = prefs(context);
        String code = prefs.getString(KEY_PENDING_CODE, null);
        if (code == null || !code.equals(payload)) {
            return null;
        }
        String phoneNumber = prefs.getString(KEY_PENDING_NUMBER, null);
        prefs.edit()
                .remove(KEY_PENDING_CODE)
                .remove(KEY_PENDING_NUMBER)
                .putBoolean(KEY_VERIFIED, true)
                .putString(KEY_VERIFIED_NUMBER, phoneNumber)
                .putBoolean(KEY_ENABLED, true)
                .commit();
        return phoneNumber;
    }

    /**
     * Drops the pending challenge if it is still the one with this code.
     *
     * @return true when it was still pending
     */
    synchronized boolean abandonChallenge(Context context, String code) {
        SharedPreferences prefs = prefs(context);
        if (code == null || !code.equals(prefs.getString(KEY_PENDING_CODE, null))) {
            return false;
        }
        prefs.edit().remove(KEY_PENDING_CODE).remove(KEY_PENDING_NUMBER).commit();
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
