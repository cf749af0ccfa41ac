/*
 * Connects the app to the CYD caller-ID library. It initializes the library, forwards Firebase
 * pushes and token refreshes, and enables or disables the feature only once the phone number is
 * verified. Verification runs as an SMS challenge: startChallenge checks SEND_SMS, doChallenge
 * registers an SMS receiver and begins the challenge, and the ChallengeResponseHandler callbacks
 * unregister it, report a Result to the single stored Listener and inform the retry manager. A
 * sent flag and a sent time in Preferences limit how often a challenge starts. Overlay permission
 * changes are detected against a value saved in Preferences, and the feature is turned off while
 * that permission is off.
 */
package com.valsaro.vvm.application.calleryd;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.firstorion.libcyd.CYDApplication;
import com.firstorion.libcyd.CYDApplicationBuilder;
import com.firstorion.libcyd.ChallengeFailureReason;
import com.firstorion.libcyd.ChallengeFailureRemedyKind;
import com.firstorion.libcyd.ChallengeResponseHandler;
import com.firstorion.libcyd.SMSChallengeBroadcastReceiver;
import com.firstorion.libcyd.SMSChallengeBroadcastReceiverOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionManager;
import com.valsaro.vvm.application.permissions.ResultListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the SMS challenge callbacks itself, because doChallenge passes this object to each
 * receiver it creates.
 */
public class CallerYd implements ChallengeResponseHandler {

    private final static String TAG = "VVM_CYD";

    public enum Result {
      SUCCESS,
      ERROR,
      PERMISSIONS
    }

    public interface Listener {
        void onResult(Result result);
    }

    /**
     * Single receiver of results; each enableOrDisable call replaces it, and notifyListener drops
     * results while it is null.
     */
    private Listener listener;
    private Context context;
    private SMSChallengeBroadcastReceiver smsChallengeReceiver;

    /**
     * Created lazily by getInstance; the public constructor can still create separate objects,
     * each with its own retry manager.
     */
    private static CallerYd instance;
    /**
     * Holds retry progress in memory for this object only.
     */
    private CallerYdChallengeRetryManager callerYdChallengeRetryManager;

    public static void initialize(Context context) {
        // The app version reported to the library is the version number followed by -M or -L,
        // chosen by the isMVVMReady preference.
        String versionSuffix = (Preferences.getPreferences(context).isMVVMReady() ? "-M" : "-L");

        new CYDApplicationBuilder(context)
                .withAppId("com.gardeza.service.vvm")
                .withCallerYDPhoneStateReceiver()
                .withFirstOrionFirebase()
                .withAppVersion(Utility.getVersionNumber(context) + versionSuffix)
                .initializeCallerYD();
        VVMLog.d(TAG, "CallerYD initialization completed");
    }

    /**
     * Returns the shared CallerYd instance, creating it on first use
     */
    public static CallerYd getInstance(Context context) {
        if (instance == null)
            instance = new CallerYd(context);
        return instance;
    }

    public CallerYd(Context context) {
        this.context = context;
        this.callerYdChallengeRetryManager = new CallerYdChallengeRetryManager();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void handleFirebaseOnMessageReceived(RemoteMessage message) {
        VVMLog.d(TAG, "CallerYD, check if push message should be handled.");
        if (CYDApplication.isCYDMessage(message)) {
            VVMLog.d(TAG, "CallerYD, detected CYD push message.");
            CYDApplication.getInstance().handlePushMessage(context, message.getData());
        }
    }
    public void handleFirebaseOnRefreshToken() {
        VVMLog.d(TAG, "CallerYD, refresh firebase token.");
        CYDApplication.getInstance().refreshExistingToken(context);
    }

    public void handleOverlayPermissionChanges() {
        if (!CallerYDVisbilityController.isCallerYdEnabled())
            return;
        // Order matters: the library is told first, then the live setting is saved so the next
        // call sees no change, then reauthentication runs only if the permission is now on.
        if(didOverlayPermissionChanged()) {
            notifyOverlayPermissionChanged();
            persistOverlayPermissionState();
            handleCYDAuthenticationWhenDrawOverEnabled();
        }

        // Checked on every call, not only after a change. Example: permission off and feature
        // enabled gives true; isEnabled already implies verification, so enableOrDisable(false)
        // takes its direct branch instead of starting a challenge.
        final boolean ecIsEnabledWhileOverlayPermissionOff =
            !PermissionHandler.getInstance().isDrawOverlaySettingsOn() && isEnabled();
        if (ecIsEnabledWhileOverlayPermissionOff) {
            VVMLog.d(TAG, "draw overlay setting is off, disabling ECI");
            silentlyDisableCallerYDIfOverlayPermissionDisabled(
                    (result) -> VVMLog.d(TAG, "Disabling ECI result: " + result)
            );
        }
    }
    /**
     * Called for enabling and disabling of feature
     *
     * @param isEnable true to enable the feature, false to disable it
     */
    public void enableOrDisable(boolean isEnable, Listener listener) {
        // A null listener is rejected before any state changes.
        if (listener == null) {
            throw new NullPointerException("Listener must be initialized.");
        }
        setListener(listener);
        // When unverified, isEnable is not applied or kept; the challenge path later reports
        // SUCCESS, ERROR or PERMISSIONS to the listener instead.
        if (isAuthenticated()) {
            getCYDApplicationInstance().setIsEnabled(context, isEnable);
            notifyListener(Result.SUCCESS);
            VVMLog.d(TAG, "CallerYD is now " + (isEnable ? "enabled" : "disabled"));
        } else {
            VVMLog.d(TAG, "CallerYD is not authenticated, starting challenge");
            startChallenge();
        }
    }

    public void resetAuthentication() {
        getCYDApplicationInstance().resetPhoneNumberVerification(context);
    }

    public void handleCYDAuthenticationWhenDrawOverEnabled() {
        if (PermissionHandler.getInstance().isDrawOverlaySettingsOn())
            reauthenticateUserIfNotAuthenticated();
    }

    public void reauthenticateUserIfNotAuthenticated() {
        CallerYd instance = CallerYd.getInstance(context);
        // An unverified number is first reset in the library, then a new challenge is started.
        if (!isAuthenticated()) {
            VVMLog.d(TAG, "CallerYD, user not authenticated, starting authentication.");
            instance.resetAuthentication();
            instance.startChallenge();
        }
    }

    public boolean isAuthenticated() {
        return getCYDApplicationInstance().isPhoneNumberVerified(context);
    }

    public boolean isEnabled() {
        // Reports false whenever the number is not verified, whatever flag the library holds.
        boolean isEnabled = false;
        if (isAuthenticated()) {
            isEnabled = getCYDApplicationInstance().getIsEnabled(context);
        }
        return isEnabled;

    }

    public boolean didOverlayPermissionChanged() {
        final boolean overlayPermissionIsEnabledByUser =
            Preferences.getPreferences(context).isOverlayPermissionEnabled();
        // True when the live setting differs from the value last saved by
        // persistOverlayPermissionState; saved true with live false gives true.
        final boolean overlayPermissionStateChanged =
            PermissionHandler.getInstance().isDrawOverlaySettingsOn() != overlayPermissionIsEnabledByUser;
        return overlayPermissionStateChanged;
    }

    public void silentlyDisableCallerYDIfOverlayPermissionDisabled(Listener listener) {
            // Routes through the shared instance, so the given listener replaces that instance's
            // listener.
            if (!PermissionHandler.getInstance().isDrawOverlaySettingsOn())
               getInstance(context).enableOrDisable(false, listener);
    }

    public void notifyOverlayPermissionChanged() {
        if (CallerYDVisbilityController.isCallerYdEnabled())
            CYDApplication.getInstance().onOverlayPermissionChanged(context);
    }

    public void persistOverlayPermissionState() {
        Map<String, String> eventData = new HashMap<>();
        final boolean permissionState = PermissionHandler.getInstance().isDrawOverlaySettingsOn();
        eventData.put("Current Overlay Setting", Boolean.toString(permissionState));
        ExternalLogger.logEvent("Draw Overlay permission, changed", eventData);
        VVMLog.d("VVM_Analytics", "Draw Overlay permission, changed: " + permissionState);
        // The saved value becomes the baseline that didOverlayPermissionChanged compares against.
        Preferences.getPreferences(context).setIsOverlayPermissionEnabled(permissionState);
    }


    public void startChallenge() {
        VVMLog.d(TAG, "CallerYD, Checking for SMS permission");
        Preferences preferences = Preferences.getPreferences(context);
        // A sent flag older than 60 s is cleared here: sent 70 s ago clears it, sent 30 s ago
        // leaves it set, and doChallenge then does nothing.
        long elapsedTime = System.currentTimeMillis() - preferences.getChallengeSentTime();
        if (elapsedTime >= 60000) {
            preferences.setChallengeSentFlag(false);
        }
        // The permission check is asynchronous; granted leads to doChallenge, denied reports
        // PERMISSIONS and an exception reports ERROR.
        PermissionManager.checkPermissions(Manifest.permission.SEND_SMS, new ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean granted) {
                if (granted) {
                    doChallenge();
                } else {
                    VVMLog.d(TAG, "CallerYD, SMS permission not granted");
                    notifyListener(Result.PERMISSIONS);
                }
            }

            @Override
            public void onException(Exception e) {
                notifyListener(Result.ERROR);
            }
        });
    }


    void doChallenge() {
        // Below API 16 it returns without starting a challenge or notifying the listener.
        if (Build.VERSION.SDK_INT < 16) {
            VVMLog.v(TAG, "CallerYD challenge not started, api level too low");
            return;
        }

        Preferences preferences = Preferences.getPreferences(context);
        // A set flag means a challenge counts as in flight, and this call does nothing.
        if (!preferences.getChallengeSentFlag()) {
            String msisdn = getMsisdn();
            long elapsedTime = System.currentTimeMillis() - preferences.getChallengeSentTime();
            // Blocked when the MSISDN equals the fixed invalid marker or the last send was under 4
            // s ago (2000 ms < 4000 ms, for example); the retry manager then records a failure and
            // schedules a later attempt.
            if(TextUtils.equals(msisdn, "ZZZZ_TMO_INVALID_MSISDN_AAAA")
                    || elapsedTime < CallerYdChallengeRetryManager.MINIMAL_RETRY_TIMEOUT){
                VVMLog.d(TAG, "Unknown MSISDN or too many retries. CallerYD SMS challenge not allowed at the moment.");
                callerYdChallengeRetryManager.onChallengeFail(context);
                return;
            }

            VVMLog.d(TAG, "CallerYD SMS challenge started");
            // Each start replaces the field; the completion and initiation-failure callbacks
            // unregister whichever receiver the field holds.
            smsChallengeReceiver = getSMSChallengeBroadcastReceiver(this);
            smsChallengeReceiver.register(context, SMSChallengeBroadcastReceiverOptions.None);
            smsChallengeReceiver.begin(context, msisdn);
            // Flag and time are stored after begin, so startChallenge and the checks above can
            // limit the next attempt.
            preferences.setChallengeSentFlag(true);
            preferences.setChallengeSentTime(System.currentTimeMillis());
        }
    }

    /**
     * Protected factory, like getMsisdn and getCYDApplicationInstance, so a subclass can
     * substitute it.
     */
    @TargetApi(16)
    protected SMSChallengeBroadcastReceiver getSMSChallengeBroadcastReceiver(ChallengeResponseHandler handler){
        return new SMSChallengeBroadcastReceiver(handler);
    }

    protected String getMsisdn(){
        return Preferences.getPreferences(context).getMsisdn();
    }

    protected void notifyListener(Result result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    protected CYDApplication getCYDApplicationInstance(){
        return CYDApplication.getInstance();
    }

    @Override
    public void onChallengeInitiationSucceeded(Object challengeData) {
        VVMLog.d(TAG, "CallerYD challenge initiation succeeded");
        // Only the sent flag is cleared; the receiver stays registered to await completion, and
        // the listener hears nothing yet.
        Preferences.getPreferences(context).setChallengeSentFlag(false);
    }

    @Override
    public void onChallengeInitiationFailed(Object challengeData, ChallengeFailureReason reason, ChallengeFailureRemedyKind remedyKind) {
        unregisterReceiverAndNotifyResult(Result.ERROR);
        VVMLog.d(TAG, "CallerYD challenge initiation failed " + reason.name());
        Preferences.getPreferences(context).setChallengeSentFlag(false);
    }

    @Override
    public void onChallengeCompletionSucceeded(Object challengeData) {
        unregisterReceiverAndNotifyResult(Result.SUCCESS);

        VVMLog.d(TAG, "CallerYD challenge completion succeeded");
        // enableOrDisable stores this empty listener, replacing the caller's listener for any
        // later results.
        silentlyDisableCallerYDIfOverlayPermissionDisabled(new Listener() {
            @Override
            public void onResult(Result result) {

            }
        });
    }

    @Override
    public void onChallengeCompletionFailed(Object challengeData, ChallengeFailureReason reason, ChallengeFailureRemedyKind remedyKind) {
        unregisterReceiverAndNotifyResult(Result.ERROR);
        VVMLog.d(TAG, "CallerYD challenge completion failed " + reason.name());
    }

    private void unregisterReceiverAndNotifyResult(Result result){
        if (smsChallengeReceiver != null){
            VVMLog.d(TAG, "unregister smsChallengeReceiver");
            smsChallengeReceiver.unregister(context);
        } else {
            VVMLog.d(TAG, "smsChallengeReceiver is null, do not call unregister");
        }

        // The listener hears the result before the retry manager acts; only SUCCESS and ERROR are
        // ever passed here.
        notifyListener(result);

        // SUCCESS cancels any pending retry alarm and rewinds the interval index; ERROR schedules
        // the next retry or ends retries.
        if (result.equals(Result.SUCCESS)){
            callerYdChallengeRetryManager.onChallengeSucceeded(context);
        } else if (result.equals(Result.ERROR)) {
            callerYdChallengeRetryManager.onChallengeFail(context);
        }
    }
}
