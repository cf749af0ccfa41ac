/*
 * Decides how voicemail activation proceeds. It stops when the fallback flow is active, reports
 * failure when NMS is disabled, reports success when MVVM is already ready, and otherwise starts
 * either a fallback activation through MailService or a SIT token request. A token leads to NMS
 * service setup, a migration check, and then a sync or an activation. A token error schedules a
 * retry alarm one hour later, broadcast to MailServiceReceiver, and reports failure. Results reach
 * the optional Listener through setResult, and state is shared through Preferences.
 */
package com.valsaro.vvm.application.nms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.SmsController;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.sit.SITController;

import java.util.concurrent.TimeUnit;

/**
 * Chooses between MVVM and fallback activation and drives the SIT token flow.
 */
public class FlowController {

    public static final String TAG = FlowController.class.getSimpleName();

    /**
     * SIT token request retry delay. In case of error, wait for one hour before trying again.
     */
    private static final long REQUEST_SIT_TOKEN_RETRY_DELAY = TimeUnit.HOURS.toMillis(1);
    private Context context;
    private SITController sitController;
    private Listener listener;
    /**
     * Read only by activateOnPurpose; when true, an account that is not migrated triggers an
     * ordinary activation.
     */
    private boolean activateOnFailure;

    public FlowController(Context context) {
        this.context = context;

        // A fixed brand name is combined with the GID check flag to build the SITController.
        String brandInfo = "gardeza";

        BrandInfo brndInfo = new BrandInfo(brandInfo, BrandFeatures.getInstance().isGIDCheckEnabled());
        sitController = new SITController(context, brndInfo);
    }

    public void setActivateOnFailure(boolean activate) {
        activateOnFailure = activate;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The checks run in this order, and each early return ends the flow; some of them, such as the
     * fallback and SMS-migration checks, return without telling the listener anything.
     */
    public void checkActivationFlow() {
        if (VMASFallbackFlowController.getInstance(context).isFallbackFlowType()) {
            VVMLog.d("VVM_FlowController", "Fallback flow is enabled");
            return;
        }

        if (!BrandFeatures.getInstance().isNMSEnabled()) {
            VVMLog.d("VVM_FlowController", "NMS is disabled");
            setResult(false);
            return;
        }

        // setResult(true) also marks MVVM ready and starts an inbox sync when a listener is set.
        if (isMVVMReady()) {
            VVMLog.d("VVM_FlowController", "MVVM is ready.");
            setResult(true);
            return;
        }

        // Returns with no result when the preferences say MVVM was not migrated by SMS.
        if (isMigratedNotBySMS()) {
            VVMLog.d("VVM_FlowController", "Application is not migrated by sms.");
            return;
        }

        // Asked again after the early return above, so here it is false unless the fallback state
        // changed in between.
        boolean fallBackStatus = VMASFallbackFlowController.getInstance(context).isFallbackFlowType();
        VVMLog.d("VVM_FlowController", "FlowController isFallbackFlowType: " + fallBackStatus);

        // A migration-state flag that was already set, or an API level below Jelly Bean, also
        // forces the fallback path.
        if (fallBackStatus
                || Preferences.getPreferences(context).isMigrationStateChanged()
                || Utility.apiLevelLowerThanJellyBean()) {
            VVMLog.d("VVM_FlowController", "Starting Fallback Activation.");
            // Setting this flag makes every later check take this same fallback branch.
            Preferences.getPreferences(context).setIsMigrationStateChanged(true);
            // When transcripts are sent as SMS, the device type is VVM_AMR_FALLBACK; otherwise it
            // is PVM_AMR_FALLBACK.
            SmsController.DeviceType mdnDeviceType = Preferences.getPreferences(context)
                    .getTranscriptAsSms() ? SmsController.DeviceType.VVM_AMR_FALLBACK
                    : SmsController.DeviceType.PVM_AMR_FALLBACK;

            // Save device type into the Preferences
            Preferences.getPreferences(context).setDeviceType(
                    mdnDeviceType.getDeviceType(context));
            // Marking MVVM ready makes the next checkActivationFlow return early with success;
            // this branch itself never calls setResult.
            Preferences.getPreferences(context).setIsMVVMReady(true);
            MailService.actionActivateVVM(context);
        } else {
            VVMLog.d("VVM_FlowController", "Starting MVVM Activation.");
            sitController.requestSessionInstanceToken(null, new SITController.Listener() {
                @Override
                public void onSuccess(String sitToken) {
                    VVMLog.d("VVM_FlowController",
                            "MVVM: Received SIT access token: "
                                    + sitToken);
                    // A token was received, so the stored error from any earlier failure is
                    // cleared.
                    Preferences.getPreferences(context).setLastSitTokenError(null);
                    handleSuccessfullSITAction(sitToken);
                }

                @Override
                public void onError(String error) {
                    VVMLog.d("VVM_FlowController",
                            "An error occurred during requesting access token: "
                                    + error);
                    // Stores a generic error label, arms the hourly retry and reports failure.
                    Preferences.getPreferences(context).setLastSitTokenError("Unknown");
                    scheduleRetrySITRequest();
                    setResult(false);
                }

                @Override
                public void onConnectionError(String error) {
                    VVMLog.d("VVM_FlowController",
                            "An connection error occurred during requesting access token: "
                                    + error);
                    // Same handling as onError, but the stored label marks a connection problem.
                    Preferences.getPreferences(context).setLastSitTokenError("Connection error");
                    scheduleRetrySITRequest();
                    setResult(false);
                }

                @Override
                public void onMsisdn(String msisdn) {
                    saveMsisdn(msisdn);
                }
            });

        }

    }

    private boolean isMigratedNotBySMS() {
       return !Preferences.getPreferences(context).isMVVMMigratedBySMS();

    }

    protected void saveMsisdn(String msisdn) {
        VVMLog.d("VVM_SmsController", "Received MSISDN number from TMOID: " + msisdn);
        Utility.saveMsisdn(context, msisdn);
    }

    /**
     * When MVVM is not ready yet, it needs NMS service setup to succeed and then checks whether
     * the user has migrated to choose between sync/activation and a possible forced activation.
     */
    public void handleSuccessfullSITAction(String token) {
        // Already registered on MVVM: just report success.
        if (isMVVMReady()) {
            setResult(true);
        } else if (initializeNMSService(token)) {
            // The pending retry is cancelled as soon as the service is set up, before the
            // migration check, so no retry stays armed even when the account turns out not to be
            // ready.
            cancelRetrySITRequest();

            if (getUserMigrationStatus()) {
                VVMLog.d("VVM", "MVVM: User account is ready, start MVVM synchonize inbox");
                syncOrActivateOnMVVM();
                // When a listener is set, this also requests an inbox sync, on top of the sync or
                // activation just started.
                setResult(true);
            } else {
                VVMLog.d("VVM", "MVVM: User account is not ready");
                activateOnPurpose();
                setResult(false);
            }
        } else {
            VVMLog.d("VVM", "MVVM: Unable to initialize NMSService");
            setResult(false);
        }
    }

    /**
     * Does nothing unless activateOnFailure is set; it clears the MVVM-ready flag before starting
     * activation.
     */
    void activateOnPurpose() {
        if (activateOnFailure) {
            VVMLog.d("VVM_FlowController", "Account not exists, activate on purpose.");
            Preferences.getPreferences(context).setIsMVVMReady(false);
            MailService.actionActivateVVM(context);
        }
    }

    private void syncOrActivateOnMVVM() {
        Preferences.getPreferences(context).setIsMVVMReady(true);
        syncOrActivate();
    }

    private void syncOrActivate() {
        // An account that is missing or not activated is activated; an existing, activated one
        // only has its inbox synced.
        if (!Account.isAccountExistsAndActivated(context)) {
            VVMLog.d("VVM_FlowController", "Account not exists or not activated, activate.");
            MailService.actionActivateVVM(context);
        } else {
            VVMLog.d("VVM_FlowController", "Account exists, synchronize.");
            MailService.actionSyncInbox(context, null);
        }
    }

    /**
     * Without a listener this does nothing at all, not even on success, so no ready flag is set
     * and no sync is started.
     */
    void setResult(boolean success) {
        if (listener != null) {
            listener.onResult(success);
            if (success) {
                VVMLog.d("VVM_MVVM", "MVVM: User account is ready, start MVVM synchonize inbox");
                Preferences.getPreferences(context).setIsMVVMReady(true);
                MailService.actionSyncInbox(context, null);
            }
        }
    }

    /**
     * When the service already exists, only its token is replaced. Otherwise it tries to set up
     * the service, logs any MessagingException, and reports whether the service exists afterwards.
     */
    public boolean initializeNMSService(String token) {
        boolean isInitialized = NMSServiceFactory.isNMSServiceInitialized();
        if (isInitialized) {
            NMSServiceFactory.getNMSServiceInstance().setSITToken(token);
            return true;
        }

        VVMLog.d("VVM", "MVVM: Try to initialize NMSService, with token: " + token);
        try {
            NMSServiceFactory.initializeNMSService(context);
        } catch (MessagingException e) {
            VVMLog.e(TAG, "NMS Service initialization failed " + e.getMessage(), e);
        }
        isInitialized = NMSServiceFactory.isNMSServiceInitialized();

        return isInitialized;
    }

    public boolean getUserMigrationStatus() {
        NMSAccountManager nmsAccountManager = new NMSAccountManager(context);
        boolean userMigrationStatus = nmsAccountManager.getUserMigrationStatus();
        return userMigrationStatus;
    }

    private boolean isMVVMReady() {
        return Preferences.getPreferences(context).isMVVMReady();
    }

    /**
     * Cancelling first and then setting keeps a single pending alarm, which fires with a wakeup at
     * now plus 3,600,000 ms.
     */
    public void scheduleRetrySITRequest() {
        PendingIntent pendingIntent = createRetryPendingIntent();
        AlarmManager alarmMgr =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmMgr != null) {
            alarmMgr.cancel(pendingIntent);
            alarmMgr.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + REQUEST_SIT_TOKEN_RETRY_DELAY,
                    pendingIntent);
        }
    }

    private void cancelRetrySITRequest() {
        PendingIntent pendingIntent = createRetryPendingIntent();
        AlarmManager alarmMgr =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmMgr != null) {
            alarmMgr.cancel(pendingIntent);
        }
    }

    /**
     * The same component, action and request code 0 each time yield a matching PendingIntent,
     * which lets cancel find the alarm set earlier.
     */
    private PendingIntent createRetryPendingIntent() {
        Intent intent = new Intent();
        intent.setClass(context, MailServiceReceiver.class);
        intent.setAction("com.valsaro.vvm.intent.action.CHECK_MIGRATION_STATUS");

        return PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Setting the package limits delivery of the broadcast to that one application.
     */
    public static void sendPerformActivationBroadcast(Context context) {
        Intent broadcast = new Intent("com.valsaro.PERFORM_ACTIVATION_ACTION");
        broadcast.setPackage("com.gardeza.service.vvm");
        context.sendBroadcast(broadcast);
    }

    public interface Listener {
        void onResult(boolean isSuccess);
    }

}
