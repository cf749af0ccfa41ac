/*
 * Decides whether the app runs in NMS-migrated mode or falls back to plain VVM activation, and
 * reports the outcome through an optional Listener. checkMigrationStatus is the entry point: it
 * checks the fallback controller, the NMS feature flag and stored migration flags, then either
 * starts activation directly or requests a session instance token from SITController. A received
 * token goes to handleSuccessfullSITAction, which prepares the NMS service and asks
 * NMSAccountManager whether the server considers the user migrated. Token failures arm a one-hour
 * alarm that broadcasts CHECK_MIGRATION_STATUS to MailServiceReceiver, and a successful NMS start
 * cancels it. Every decision is persisted in Preferences.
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

public class MigrationController {
	public static final String TAG = "MigrationController";
	public interface Listener {
		void onResult(boolean result);
	}
	private Context context;
	/**
	 * Only activateOnPurpose reads this; while it is false, a user the server reports as not
	 * migrated gets no activation started from here.
	 */
	private boolean activateOnFailure;
	private SITController sitController;
	private Listener listener;
	/**
	 * One hour, 3,600,000 ms, between a failed token request and the retry broadcast.
	 */
	private static final long REQUEST_SIT_TOKEN_RETRY_DELAY = TimeUnit.HOURS.toMillis(1);
	public MigrationController(Context context) {
		this.context = context;

		// The GID-check flag is read once here and its value passed in, so later changes to
		// BrandFeatures do not reach this SITController.
		BrandInfo brandInfo = new BrandInfo("gardeza", BrandFeatures.getInstance().isGIDCheckEnabled());
		sitController = new SITController(context, brandInfo);
	}

	public void setActivateOnFailure(boolean activateOnFailure) {
		this.activateOnFailure = activateOnFailure;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Runs the whole migration decision; outcomes may arrive synchronously or later from
	 * SITController callbacks.
	 */
	public void checkMigrationStatus() {
		// Stop here when the fallback flow does not allow migration.
		if (!VMASFallbackFlowController.getInstance(context).shouldAllowMigration()) {
			// The listener receives no result on this path.
			VVMLog.d("VVM_Migration", "Migration not allowed");
			return;
		}

		if (!BrandFeatures.getInstance().isNMSEnabled()) {
			VVMLog.d("VVM_Migration", "NMS is disabled");
			setResult(false);
			return;
		}
		// The stored migrated flag wins over everything else and is reported as success without
		// contacting the server.
		if (isMVVMMigrated()) {
			VVMLog.d("VVM_Migration", "Application is migrated.");
			setResult(true);
       	} else if (isMigratedNotBySMS()) {
			// When the app is not marked as migrated by SMS, nothing further happens and the
			// listener receives no result.
			VVMLog.d("VVM_Migration", "Application is not migrated by sms.");
		} else {
			boolean isFallbackFlowType = VMASFallbackFlowController.getInstance(context).isFallbackFlowType();
			VVMLog.d("VVM_Migration", "MigrationController isFallbackFlowType: " + isFallbackFlowType + ", isMigrationStateChanged: " + Preferences.getPreferences(context).isMigrationStateChanged());
			// Any of fallback flow type, a previous state change, or a platform below Jelly Bean
			// skips the token request and activates locally.
			if (isFallbackFlowType || Preferences.getPreferences(context).isMigrationStateChanged() || Utility.apiLevelLowerThanJellyBean()) {
				// NMS fallback flow - do not request session instance token.
				VVMLog.d("VVM_Migration", "Application is not migrated. Starting Activation.");
				// Persisting the flag means a later call with it still set takes this branch again
				// without a token request.
				Preferences.getPreferences(context).setIsMigrationStateChanged(true);
				// The device type follows the transcript-as-SMS preference, choosing the VVM or
				// PVM AMR fallback type.
				SmsController.DeviceType deviceType = Preferences.getPreferences(context).getTranscriptAsSms() ? SmsController.DeviceType.VVM_AMR_FALLBACK : SmsController.DeviceType.PVM_AMR_FALLBACK;
				Preferences.getPreferences(context).setDeviceType(deviceType.getDeviceType(context));
				Preferences.getPreferences(context).setMVVMIsMigrated(true);
				MailService.actionActivateVVM(context);
			} else {
				VVMLog.d("VVM_Migration", "Application is not migrated. Initiated SIT request.");
				sitController.requestSessionInstanceToken(null, new SITController.Listener() {
					@Override
					public void onSuccess(String sit) {
						VVMLog.d("VVM_Migration", "MVVM: Received SIT access token: " + sit);
						// A successful token clears any error stored by an earlier failed attempt.
						Preferences.getPreferences(context).setLastSitTokenError(null);
						handleSuccessfullSITAction(sit);
					}

					@Override
					public void onError(String error) {
						VVMLog.d("VVM_Migration", "An error occurred during requesting access token: " + error);
						// Generic failures and connection failures store different error labels,
						// but both arm the retry alarm and report false.
						Preferences.getPreferences(context).setLastSitTokenError("Unknown");
						scheduleRetrySITRequest();
						setResult(false);
					}

					@Override
					public void onConnectionError(String error) {
						VVMLog.d("VVM_Migration", "An connection error occurred during requesting access token: " + error);
						Preferences.getPreferences(context).setLastSitTokenError("Connection error");
						scheduleRetrySITRequest();
						setResult(false);
					}

					@Override
					public void onMsisdn(String msisdn) {
						// Delivering an MSISDN only stores it; it does not produce a result on its
						// own.
						saveMsisdn(msisdn);
					}
				});
			}
		}
	}

	private boolean isMigratedNotBySMS() {
		return !Preferences.getPreferences(context).isMVVMMigratedBySMS();
	}

	protected void saveMsisdn(String msisdn) {
		VVMLog.d("SMSVVM_Migration", "Received MSISDN number from TMOID: "+ msisdn);

		// The same normalized number is written as both the server MSISDN and the active MSISDN.
		String normalMsisdn = Utility.normalizeMsisdn(msisdn);
		Preferences.getPreferences(context).setMsisdnFromServer(normalMsisdn);
		Preferences.getPreferences(context).setMsisdn(normalMsisdn);
	}

	public void handleSuccessfullSITAction(String sit) {
		// Rechecks the stored flag because it may have been set between the token request and its
		// callback.
		if (isMVVMMigrated()) {
			setResult(true);
		} else {
			if (initializeNMSService(sit)) {
				// The retry alarm is cancelled only once the NMS service is usable, so token
				// success alone does not stop retries.
				cancelRetrySITRequest();
				if (getUserMigrationStatus()) {
					VVMLog.d("VVM", "MVVM: User is migrated, set is migrated flag to true and start MVVM synchonize inbox");
					migrateUser();
					setResult(true);
				} else {
					VVMLog.d("VVM", "MVVM: User is not migrated");
					activateOnPurpose();
					setResult(false);
				}
			} else {
				VVMLog.d("VVM", "MVVM: Unable to initialize NMSService");
				setResult(false);
			}
		}
	}

	/**
	 * Clears the migrated flag before activating, so the next checkMigrationStatus does not
	 * short-circuit as migrated.
	 */
	void activateOnPurpose() {
		if (activateOnFailure) {
			VVMLog.d("VVM_Migration", "Account not exists, activate on purpose.");
			Preferences.getPreferences(context).setMVVMIsMigrated(false);
        	MailService.actionActivateVVM(context);
		}
	}

	private void migrateUser() {
        Preferences.getPreferences(context).setMVVMIsMigrated(true);
        syncOrActivate();
	}

	/**
	 * Activates when no activated account exists; otherwise just syncs the inbox.
	 */
	private void syncOrActivate() {
		if (!Account.isAccountExistsAndActivated(context)) {
			VVMLog.d("VVM_Migration", "Account not exists or not activated, activate.");
			MailService.actionActivateVVM(context);
		} else {
			VVMLog.d("VVM_Migration", "Account exists, synchronize.");
			MailService.actionSyncInbox(context, null);
		}
	}

	/**
	 * Whenever a listener is set, a true result also marks the app migrated and starts an inbox
	 * sync; a false result is only reported. With no listener nothing happens.
	 */
	void setResult(boolean result) {
		if (listener != null) {
			listener.onResult(result);
			if (result) {
				VVMLog.d("VVM_MVVM", "MVVM: User is migrated, set is migrated flag to true and start MVVM synchonize inbox");
				Preferences.getPreferences(context).setMVVMIsMigrated(true);
				MailService.actionSyncInbox(context, null);
			}
		}
	}

	/**
	 * An already initialized service only receives the new token. Otherwise initialization is
	 * attempted, any MessagingException is logged and swallowed, and the factory is queried again,
	 * so a failure shows up as false.
	 */
	public boolean initializeNMSService(String token) {
		boolean nmsServiceInitialized = NMSServiceFactory.isNMSServiceInitialized();
		if (nmsServiceInitialized) {
			NMSServiceFactory.getNMSServiceInstance().setSITToken(token);
		} else {
			VVMLog.d("VVM", "MVVM: Try to initialize NMSService, with token: " + token);
			try {
				NMSServiceFactory.initializeNMSService(context);
			}catch (MessagingException e){
				VVMLog.e(TAG, "NMS Service initialization failed " + e.getMessage(), e);
			}
			nmsServiceInitialized = NMSServiceFactory.isNMSServiceInitialized();
		}
		return nmsServiceInitialized;
	}

    public boolean getUserMigrationStatus() {
        return new NMSAccountManager(context).getUserMigrationStatus();
    }

    private boolean isMVVMMigrated() {
        return Preferences.getPreferences(context).isMVVMMigrated();
    }

    /**
     * Cancelling first leaves at most one pending retry, pushed out to one hour from now; the
     * matching PendingIntent identity is what makes the cancel hit the earlier alarm.
     */
    public void scheduleRetrySITRequest() {
        PendingIntent pendingIntent = createRetryPendingIntent();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REQUEST_SIT_TOKEN_RETRY_DELAY, pendingIntent);
        }
    }

    private void cancelRetrySITRequest() {
        PendingIntent pendingIntent = createRetryPendingIntent();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Request code 0 and the same explicit intent give every call an equivalent PendingIntent,
     * which lets schedule and cancel refer to one alarm.
     */
    private PendingIntent createRetryPendingIntent() {
        Intent intent = new Intent();
        intent.setClass(context, MailServiceReceiver.class);
        intent.setAction("com.valsaro.vvm.intent.action.CHECK_MIGRATION_STATUS");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
