/*
 * Runs the app's voicemail background work on one queue. Static helpers build an Intent that
 * carries an action and extras, then pass it to enqueueWork. Later, onHandleWork picks a branch by
 * comparing the action string. Actions that need no network are handled in onHandleWork and
 * usually return there. The rest reach startNetworkOperation, which first drops most of them while
 * the SIM is not ready or has been switched. Results of mailbox, PIN, NUT and greeting operations
 * come back through the inner Listener, which is registered in onCreate, removed in onDestroy, and
 * sends outcomes on as broadcasts, many of which also stop SmsService.
 */
package com.valsaro.vvm.application.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.SafeJobIntentService;
import android.text.TextUtils;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.MessagingController;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.ReceivedSmsStatusManager;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;
import com.valsaro.vvm.application.VVMSession;
import com.valsaro.vvm.application.activity.utils.NetworkUtils;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.calleryd.CallerYd;
import com.valsaro.vvm.application.common.CustomerCareStrings;
import com.valsaro.vvm.application.configuration.ConfigurationRequest;
import com.valsaro.vvm.application.export.DeviceImportController;
import com.valsaro.vvm.application.gcm.GcmRegistrationStateManager;
import com.valsaro.vvm.application.gcm.InboxSyncSolicitor;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.nms.FlowController;
import com.valsaro.vvm.application.nms.ResourceType;
import com.valsaro.vvm.application.widget.VVMWidget;

import java.util.ArrayList;
import java.util.List;

public class MailService extends SafeJobIntentService {


	/**
	 * Every enqueueWork call for this service passes this id. The job-intent scheduler expects one
	 * fixed id per service class, so the value must not differ between calls.
	 */
	static final int JOB_ID = 1000;

	/**
	 * Queued by runPendingCommands and handled behind the SIM gate. There, a pending add-SOC flag
	 * takes priority over both the stored PVM request and the account's pending commands.
	 */
	private static final String ACTION_RUN_PENDING_COMMANDS =
			"com.valsaro.vvm.intent.action.RUN_PENDING_COMMANDS";
	/**
	 * Handled behind the SIM gate. It only acts when the account-activation-pending preference is
	 * set: it clears the flag first and then queues ACTION_ACTIVATE_VVM as a separate work item.
	 */
	private static final String ACTION_RUN_PENDING_SMS_COMMANDS =
			"com.valsaro.vvm.intent.action.RUN_PENDING_SMS_COMMANDS";

	private static final String ACTION_REMOVE_PVM_SOC =
			"com.valsaro.vvm.intent.action.REMOVE_PVM_SOC";
	
	private static final String ACTION_ADD_PVM_SOC =
			"com.valsaro.vvm.intent.action.ADD_PVM_SOC";
	
	/**
	 * Handled before the SIM gate and only when a default account exists. It asks the controller
	 * to check the welcome voicemail.
	 */
	private static final String ACTION_WELCOME =
			"com.valsaro.vvm.intent.action.WELCOME";
	
	private static final String ACTION_MULTILINE_UPSELL =
			"com.valsaro.vvm.intent.action.UPSELL_MULTILINE";
	
	private static final String ACTION_CHECK_KITKAT_VOICEMAIL =
            "com.valsaro.vvm.intent.action.CHECK_KITKAT_VOICEMAIL";
	private static final String ACTION_CHECK_KITKAT_CONTACT_INFO =
            "com.valsaro.vvm.intent.action.CHECK_KITKAT_CONTACT_INFO";

	private static final String ACTION_TRIAL_CONGRATS =
			"com.valsaro.vvm.intent.action.TRIAL_CONGRATS";
	
	/**
	 * Handled before the SIM gate. The number of trial days left decides which voicemail, if any,
	 * is checked before the notification is posted.
	 */
	public static final String ACTION_TRIAL_IS_ENDING =
			"com.valsaro.vvm.intent.action.TRIAL_IS_ENDING";
	
	private static final String ACTION_UPDATE_WELCOME =
			"com.valsaro.vvm.intent.action.UPDATE_WELCOME";
	
	private static final String ACTION_DELETE_MESSAGE =
			"com.valsaro.vvm.intent.action.DELETE_MESSAGE";

	private static final String ACTION_DELETE_GREETING =
			"com.valsaro.vvm.intent.action.DELETE_GREETING";
	
	/**
	 * Besides the normal path behind the SIM gate, this is the one action allowed through a
	 * not-ready or switched SIM, and only while the preferences say an MSISDN check is needed.
	 */
	public static final String ACTION_ACTIVATE_VVM =
			"com.valsaro.vvm.intent.action.ACTIVATE_VVM";
	
	public static final String ACTION_CHECK_USER_STATUS =
			"com.valsaro.vvm.intent.action.CHECK_USER_STATUS";

	/**
	 * Same gate as ACTION_CHECK_USER_STATUS, but it calls requestUserStatusCheckFromRetry instead
	 * of requestUserStatusCheck.
	 */
	public static final String ACTION_CHECK_USER_STATUS_RETRY =
			"com.valsaro.vvm.intent.action.CHECK_USER_STATUS_RETRY";
	
	public static final String ACTION_GET_VM2E_STATUS =
			"com.valsaro.vvm.intent.action.GET_VM2E_STATUS";

	/**
	 * Same handling as ACTION_GET_VM2E_STATUS, except that requestGetVM2EmailStatus receives true
	 * instead of false.
	 */
	public static final String ACTION_GET_VM2E_STATUS_RETRY =
			"com.valsaro.vvm.intent.action.GET_VM2E_STATUS_RETRY";

	
	public static final String ACTION_PUT_VM2E_STATUS =
			"com.valsaro.vvm.intent.action.PUT_VM2E_STATUS";
	
	public static final String ACTION_REQUEST_CONFIGURATION =
			"com.valsaro.vvm.intent.action.REQUEST_CONFIGURATION";
	
	/**
	 * Boolean read by both user-status actions. It defaults to false when the extra is missing.
	 */
	public static final String EXTRA_SKIP_TRIAL_SUBSCRIPTION =
			"com.valsaro.vvm.EXTRA_SKIP_TRIAL_SUBSCRIPTION";
	
	/**
	 * Read with a default of true, so a PUT request without this extra asks for enablement.
	 */
	public static final String EXTRA_VM2E_ENABLEMENT_STATUS =
			"com.valsaro.vvm.EXTRA_VM2E_ENABLEMENT_STATUS";
	
	public static final String EXTRA_VM2E_ADDRESSES =
			"com.valsaro.vvm.EXTRA_VM2E_ADDRESSES";
	
	/**
	 * Handed to FlowController.setActivateOnFailure by handleMigrationCheck. It defaults to false
	 * when absent.
	 */
	public static final String EXTRA_ACTIVATE_WHEN_NOT_MIGRATED =
			"com.valsaro.vvm.EXTRA_ACTIVATE_WHEN_NOT_MIGRATED";

	private static final String ACTION_CLOSE_NUT =
			"com.valsaro.vvm.intent.action.CLOSE_NUT";

	private static final String ACTION_UPDATE_ALL_SENDERS =
			"com.valsaro.vvm.intent.action.UPDATE_ALL_SENDERS";

	private static final String ACTION_RESOLVE_DUPLICATE_MESSAGES =
			"com.valsaro.vvm.intent.action.RESOLVE_DUPLICATE_MESSAGES";

	private static final String ACTION_RESOLVE_CORRUPTED_MESSAGES =
			"com.valsaro.vvm.intent.action.RESOLVE_CORRUPTED_MESSAGES";

	private static final String ACTION_COPY_TRANSCRIPTIONS =
			"com.valsaro.vvm.intent.action.COPY_TRANSCRIPTIONS";

	private static final String ACTION_REQUEST_SEND_TRANSCRIPT_AS_SMS =
			"com.valsaro.vvm.intent.action.REQUEST_SEND_TRANSCRIPT_AS_SMS";

	private static final String ACTION_ON_SMS_STATUS_RECEIVED =
			"com.valsaro.vvm.intent.action.ON_SMS_STATUS_RECEIVED";
	
	public static final String ACTION_PRINT_GCM_TOKEN =
			"com.valsaro.vvm.intent.action.PRINT_GCM_TOKEN";

	/**
	 * Handled before the SIM gate. It sets the INBOX folder's new-message count to 0 when an
	 * account exists.
	 */
	public static final String RESET_NEW_MESSAGES_COUNTER =
			"com.valsaro.vvm.intent.action.RESET_NEW_MESSAGES_COUNTER";

	/**
	 * Milliseconds added to SystemClock.elapsedRealtime() for the delayed SIM swap check. With
	 * elapsedRealtime at 100000 the alarm is due at 115000.
	 */
	private static final int CHECK_SIM_SWAP_DELAY = 15000; // 15 seconds

	/**
	 * Arrives either through the PendingIntent used before Android O or through the in-process
	 * alarm listener from O on. It is the first action onHandleWork tests, and it runs
	 * Utility.bootupTasks regardless of account state.
	 */
	private static final String ACTION_CHECK_SIM_SWAP =
			"com.valsaro.vvm.intent.action.CHECK_SIM_SWAP";

	/**
	 * Handled before the SIM gate. It has no return, so after onSmsResponseTimeout the item still
	 * passes through startNetworkOperation, which matches nothing for it, and SmsService is
	 * stopped.
	 */
	public static final String ACTION_SMS_RESPONSE_TIMEOUT =
			"com.valsaro.vvm.intent.action.SMS_RESPONSE_TIMEOUT";
	
	/**
	 * The only action that passes the SIM gate in startNetworkOperation unconditionally. It is
	 * then handled by handleMigrationCheck.
	 */
	public static final String CHECK_MIGRATION_STATUS =
			"com.valsaro.vvm.intent.action.CHECK_MIGRATION_STATUS";
	
	/**
	 * The challenge only starts when CallerYDVisbilityController reports CallerYd enabled. The
	 * item then continues into startNetworkOperation like any other action.
	 */
	public static final String ACTION_RETRY_CALLERYD_CHALLENGE =
			"com.valsaro.vvm.intent.action.ACTION_RETRY_CALLERYD_CHALLENGE";
	
	public static final String ACTION_SYNC_SOLICITOR=
			"com.valsaro.vvm.intent.action.SYNC_SOLICITOR";
	
	/**
	 * Queues a full inbox sync only when InboxSyncSolicitor reports that the inbox sync after a
	 * missed call did not succeed.
	 */
	public static final String ACTION_SYNC_INBOX_AFTER_MISSED_CALL =
			"com.valsaro.vvm.intent.action.SYNC_INBOX_AFTER_MISSED_CALL";

	/**
	 * One Listener per service instance. It is registered with MessagingControllerListeners in
	 * onCreate and removed in onDestroy, and it is also passed directly to changeTUIPassword and
	 * closeNUT so PIN and NUT results reach it.
	 */
	private Listener mListener = new Listener();
	/**
	 * Reloaded from Account.getDefaultAccount at the start of every work item and may be null when
	 * no account exists. onDestroy closes the session of whichever account the last item loaded.
	 */
	private Account mAccount;
	/**
	 * Set once in onCreate. onHandleWork uses it for activation, status and SOC operations and
	 * does not null-check it.
	 */
	private AccountManager mAccountManager;
	/**
	 * Refreshed per work item. It stays null when the service is destroyed before handling any
	 * work, which is why onDestroy checks it before closing the session.
	 */
	private MessagingController controller;


	public MailService() {
	}

	static public void runPendingCommands(Context context) {
		Intent i = new Intent(ACTION_RUN_PENDING_COMMANDS);
		enqueueWork(context, i);
	}

	static public void runPendingSmsCommands(Context context) {
		Intent i = new Intent(ACTION_RUN_PENDING_SMS_COMMANDS);
		enqueueWork(context, i);
	}

	static public void addPVMSoc(Context context) {
		Intent i = new Intent(ACTION_ADD_PVM_SOC);
		enqueueWork(context, i);
	}

  /**
   * Queues ACTION_WELCOME first and then calls the related check helpers. actionCheckTrialCongrats
   * queues its own ACTION_TRIAL_CONGRATS item, so that item is enqueued after the welcome one.
   */
  static public void welcome(Context context) {
    Intent i = new Intent(ACTION_WELCOME);
    enqueueWork(context, i);
    checkMultilineUpsellVoicemail(context);
    checkKitKatVoicemail(context);
    actionCheckTrialCongrats(context);
  }
  
  static public void checkMultilineUpsellVoicemail(Context context)
  {
  }
  
  static public void checkKitKatVoicemail(Context context)
  {
  }
  
	  static public void checkKitKatContactInfo(Context context)
	  {
	  }

	static public void actionUpdateWelcome(Context context) {
		Intent i = new Intent(ACTION_UPDATE_WELCOME);
		enqueueWork(context, i);
	}

	static public void actionCheckTrialCongrats(Context context) {
		Intent i = new Intent(ACTION_TRIAL_CONGRATS);
		enqueueWork(context, i);
	}
	
	static public void actionTrialExpired(Context context){
		Intent i = new Intent(ACTION_TRIAL_IS_ENDING);
		enqueueWork(context, i);
	}

	static public void removePVMSoc(Context context) {
		Intent i = new Intent(ACTION_REMOVE_PVM_SOC);
		enqueueWork(context, i);
	}

	static public void actionCloseNut(Context context) {
		Intent i = new Intent(ACTION_CLOSE_NUT);
		enqueueWork(context, i);
	}
	
	/**
	 * The message becomes the reason text passed to ConfigurationRequest.callManageConnectivity. A
	 * null message is stored as a null extra and handed on unchanged.
	 */
	static public void requestConfiguration(Context context, String message) {
		Intent i = new Intent(ACTION_REQUEST_CONFIGURATION);
		i.putExtra("com.valsaro.vvm.intent.extra.REQUEST_CONFIGURATION_MESSAGE", message);
		enqueueWork(context, i);
	}

	/**
	 * A Long argument is stored as a Serializable extra. If id is null the extra is null, so the
	 * handler reads the -1 default and looks the greeting up by uid instead.
	 */
	static public void actionDeleteGreeting(Context context, String uid, Long id) {
		Intent i = new Intent(ACTION_DELETE_GREETING);
		i.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID", uid);
		i.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", id);
		enqueueWork(context, i);
	}

	/**
	 * The ids are copied into an ArrayList because putStringArrayListExtra accepts only that type.
	 * The handler later drops any id it cannot find in the local INBOX.
	 */
	static public void actionDeleteMessages(Context context, List<String> messageIds) {
		Intent i = new Intent(ACTION_DELETE_MESSAGE);
		i.putStringArrayListExtra("com.valsaro.vvm.intent.extra.MULTIPLE_MESSAGE_ID",
				new ArrayList<>(messageIds));
		enqueueWork(context, i);
	}

	/**
	 * The bundle's extras travel with the request. When it holds resourceURL, syncInboxOrMessage
	 * syncs a single message instead of the whole INBOX.
	 */
	static public void actionSyncInbox(Context context, Bundle bundle) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.SYNC_INBOX");
		if (bundle != null) {
			i.putExtras(bundle);
		}
		enqueueWork(context, i);
	}

	/**
	 * Delegates with a null bundle, so the greetings sync carries no extras.
	 */
	static public void actionSyncGreetings(Context context) {
		actionSyncGreetings(context, null);
	}

	static public void actionSyncGreetings(Context context, Bundle bundle) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.SYNC_GREETINGS");
		if (bundle != null) {
			i.putExtras(bundle);
		}
		enqueueWork(context, i);
	}

	static public void actionActivateVVM(Context context) {
		Intent i = new Intent(ACTION_ACTIVATE_VVM);
		enqueueWork(context, i);
	}

	/**
	 * Delegates with skipTrialSubscription false.
	 */
	static public void actionRequestUserStatusCheck(Context context) {
		actionRequestUserStatusCheck(context, false);
	}

	static public void actionRequestUserStatusCheck(Context context, boolean skipTrialSubscription) {
		Intent i = new Intent(ACTION_CHECK_USER_STATUS);
		i.putExtra(EXTRA_SKIP_TRIAL_SUBSCRIPTION, skipTrialSubscription);
		enqueueWork(context, i);
	}
	
	static public void actionRequestGetVM2EmailStatus(Context context) {
		Intent i = new Intent(ACTION_GET_VM2E_STATUS);
		enqueueWork(context, i);
	}
	
	/**
	 * The addresses list may be null. It is stored as a Serializable extra and read back with
	 * getStringArrayListExtra before being passed to putVM2EmailStatus.
	 */
	static public void actionRequestPutVM2EmailStatus(Context context, boolean status,
			ArrayList<String> addresses) {
		Intent i = new Intent(ACTION_PUT_VM2E_STATUS);
		i.putExtra(EXTRA_VM2E_ENABLEMENT_STATUS, status);
		i.putExtra(EXTRA_VM2E_ADDRESSES, addresses);
		enqueueWork(context, i);
	}

	/**
	 * Handled before the SIM gate. The handler's result depends on whether an account exists and
	 * on its provision status.
	 */
	static public void actionEnableVVM(Context context, boolean enable) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.ENABLE_VVM");
		i.putExtra("com.valsaro.vvm.intent.extra.ENABLED", enable);
		enqueueWork(context, i);
	}

	/**
	 * The handler rejects an empty old PIN with a failure broadcast before contacting the
	 * controller. The new PIN is passed on without a check here.
	 */
	static public void actionSetPin(Context context, String oldPin, String newPin) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.SET_PIN");
		i.putExtra("com.valsaro.vvm.intent.extra.OLD_PIN", oldPin);
		i.putExtra("com.valsaro.vvm.intent.extra.NEW_PIN", newPin);
		enqueueWork(context, i);
	}

	/**
	 * Applies a new PIN locally without a server round trip, using the same steps as
	 * Listener.changeTUIPassCompleted: store and save the PIN, move an N-status account to setup
	 * stage 1, then broadcast success. A null account returns without a broadcast, so receivers of
	 * SET_PIN_STATUS hear nothing.
	 */
	static public void actionSetPinSync(Context context, Account account, String newPin) {
		if (account == null) {
			return;
		}

		account.setTUIPass(newPin);
		account.save(Preferences.getPreferences(context));

		if (account.getProvisionStatus() == Account.ProvisionStatus.N) {
			account.setSetupStage(1);
		}

		broadcastSetPinStatus(context, true, null);
	}

	/**
	 * Handled behind the SIM gate and only for an existing, activated account. A null filepath
	 * makes the handler skip the upload.
	 */
	static public void actionUploadGreeting(Context context, String filepath, String label,
			boolean setActive) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.UPLOAD_GREETING");
		i.putExtra("com.valsaro.vvm.intent.extra.GREETING_URI", filepath);
		i.putExtra("com.valsaro.vvm.intent.extra.LABEL", label);
		i.putExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", setActive);
		enqueueWork(context, i);
	}
	
	static public void actionRenameGreeting(Context context, String filepath, String label,
			boolean setActive) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.RENAME_GREETING");
		i.putExtra("com.valsaro.vvm.intent.extra.GREETING_URI", filepath);
		i.putExtra("com.valsaro.vvm.intent.extra.LABEL", label);
		i.putExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", setActive);
		enqueueWork(context, i);
	}

	/**
	 * The handler forwards the uid and flag to turnOnOffGreeting only for an existing, activated
	 * account.
	 */
	static public void actionToggleActiveGreeting(Context context, String messageUid,
			boolean isActive) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.TOGGLE_ACTIVE_GREETING");
		i.putExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", isActive);
		i.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID", messageUid);
		enqueueWork(context, i);
	}

	/**
	 * Before Android O the delayed check is sent straight to the service through a PendingIntent.
	 * From O on, an in-process alarm queues it through enqueueWork. onHandleWork then routes it to
	 * Utility.bootupTasks.
	 */
	static public void actionRescheduleCheckSimSwap(Context context) {
		// schedule a delayed SIM swap check
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			scheduleSimSwapCheckWork(context);
			return;
		}
		// Explicit component intent, because PendingIntent.getService must target this class
		// directly rather than go through enqueueWork.
		Intent i = new Intent(context, MailService.class);
		i.setAction(ACTION_CHECK_SIM_SWAP);
		PendingIntent retryIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same
			// PendingIntent. The alarm set below therefore replaces an earlier pending check
			// instead of adding a second one. FLAG_IMMUTABLE is only added from M on, where the
			// flag exists.
			retryIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			retryIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		AlarmManager retryMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts time since boot including sleep, but it does not wake the
		// device. A sleeping device can therefore run the check later than the 15 second delay.
		retryMgr.set(AlarmManager.ELAPSED_REALTIME, CHECK_SIM_SWAP_DELAY + SystemClock.elapsedRealtime(), retryIntent);
	}

	/**
	 * Holds the listener of the latest scheduled check so the next call can cancel it. It is only
	 * read and written inside the synchronized scheduleSimSwapCheckWork.
	 */
	private static AlarmManager.OnAlarmListener sSimSwapAlarmListener;

	private static synchronized void scheduleSimSwapCheckWork(Context context) {
		// The application context is used so the alarm callback keeps no reference to a
		// shorter-lived context such as an activity.
		final Context appContext = context.getApplicationContext();
		AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		// Each call replaces the earlier pending SIM-swap check instead of adding another.
		if (sSimSwapAlarmListener != null) {
			alarmMgr.cancel(sSimSwapAlarmListener);
		}
		// The listener lives only in this process: if the process ends before the alarm fires, the
		// check does not run. With a null handler the callback runs on the main looper, and
		// enqueueWork moves the real work onto the service.
		sSimSwapAlarmListener = new AlarmManager.OnAlarmListener() {
			@Override
			public void onAlarm() {
				enqueueWork(appContext, new Intent(ACTION_CHECK_SIM_SWAP));
			}
		};
		// The action string doubles as the alarm tag, which the system uses to label the alarm.
		alarmMgr.set(AlarmManager.ELAPSED_REALTIME, CHECK_SIM_SWAP_DELAY + SystemClock.elapsedRealtime(),
				ACTION_CHECK_SIM_SWAP, sSimSwapAlarmListener, null);
	}

	public static void actionResolveDuplicateMessages(Context context) {
		Intent i = new Intent(ACTION_RESOLVE_DUPLICATE_MESSAGES);
		enqueueWork(context, i);
	}
	
	public static void actionResolveCorruptedMessages(Context context) {
		Intent i = new Intent(ACTION_RESOLVE_CORRUPTED_MESSAGES);
		enqueueWork(context, i);
	}

	static public void actionUpdateAllSenders(Context context) {
		Intent i = new Intent(ACTION_UPDATE_ALL_SENDERS);
		enqueueWork(context, i);
	}

	public static void actionCopyTranscriptions(Context context) {
		Intent intent = new Intent(ACTION_COPY_TRANSCRIPTIONS);
		enqueueWork(context, intent);
	}

	public static void actionRequestToSendTranscriptAsSMS(Context context) {
		Intent intent = new Intent(ACTION_REQUEST_SEND_TRANSCRIPT_AS_SMS);
		enqueueWork(context, intent);
	}

	/**
	 * The status integer travels as an extra. Only the values listed in the handler's switch
	 * trigger an AccountManager callback; any other value is logged and ignored.
	 */
	public static void actionOnSmsStatusReceived(Context context, int status) {
		Intent intent = new Intent(ACTION_ON_SMS_STATUS_RECEIVED);
		intent.putExtra("com.valsaro.vvm.intent.extra.STATUS", status);
		enqueueWork(context, intent);
	}

	public static void actionCheckMigrationStatus(Context context) {
		actionCheckMigrationStatus(context, false);
	}

	/**
	 * The flag travels as EXTRA_ACTIVATE_WHEN_NOT_MIGRATED. The one-argument overload passes
	 * false.
	 */
	public static void actionCheckMigrationStatus(Context context, boolean activateWhenNotMigrated) {
		Intent i = new Intent(CHECK_MIGRATION_STATUS);
		i.putExtra(EXTRA_ACTIVATE_WHEN_NOT_MIGRATED, activateWhenNotMigrated);
		enqueueWork(context, i);
	}

	/**
	 * The error message extra is only attached on failure. Receivers of a success broadcast find
	 * no ERROR_MESSAGE.
	 */
	public static void broadcastSetPinStatus(Context context, boolean successful,
			String errorMessage) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.SET_PIN_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", successful);
		if (!successful) {
			i.putExtra("com.valsaro.vvm.intent.extra.ERROR_MESSAGE", errorMessage);
		}
		context.sendBroadcast(i);
	}

	/**
	 * Both Listener sync callbacks call this, so every inbox sync result, success or failure, also
	 * stops SmsService and gives DeviceImportController a chance to run its import.
	 */
	public static void broadcastSyncInboxStatus(Context context, boolean successful) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", successful);
		context.sendBroadcast(i);
		
		Intent smsIntent = new Intent(context, SmsService.class);
		context.stopService(smsIntent);
		VVMLog.d("VVM_IMPORT", "==================== If needed, perform Import after Inbox Sync completed ====================");
		DeviceImportController.getInstance().performImportIfNeeded(context);
	}

	/**
	 * Unlike the inbox variant, it only broadcasts and stops SmsService, with no import step.
	 */
	public static void broadcastSyncGreetingsStatus(Context context, boolean successful) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.SYNC_GREETING_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", successful);
		context.sendBroadcast(i);
		
		Intent smsIntent = new Intent(context, SmsService.class);
		context.stopService(smsIntent);
	}

	public static void broadcastSetActiveGreetingStatus(Context context, boolean successful) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.SET_ACTIVE_GREETING_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", successful);
		context.sendBroadcast(i);
	}

	public static void broadcastToggleActiveGreetingStatus(Context context, boolean successful) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.TOGGLE_ACTIVE_GREETING_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", successful);
		context.sendBroadcast(i);
	}

	public static void resetNewMessagesCounter(Context context) {
		Intent i = new Intent(RESET_NEW_MESSAGES_COUNTER);
		VVMLog.d("Service", "VVM reset new message counter intent sent.");
		enqueueWork(context, i);
	}

	/**
	 * On failure with a null or empty message, the default provisioning-failed string is
	 * substituted. For example, (false, "") sends the customer-care default. On success the given
	 * message, possibly null, is sent unchanged.
	 */
	public static void broadcastProvisioiningStatus(Context context, boolean successful,
			String errorMessage) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.PROVISIONING_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", successful);
		i.putExtra("com.valsaro.vvm.intent.extra.ERROR_MESSAGE",
			(!successful && TextUtils.isEmpty(errorMessage)) ?
				CustomerCareStrings.ACCOUNT_SETUP_PROVISIONING_FAILED_DEFAULT_MSG.getString(context) :
				errorMessage);
		context.sendBroadcast(i);

		Intent smsIntent = new Intent(context, SmsService.class);
		context.stopService(smsIntent);
	}

	public static void broadcastActivationStatus(Context context, boolean successful) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.ACTIVATION_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", successful);
		context.sendBroadcast(i);

		Intent smsIntent = new Intent(context, SmsService.class);
		context.stopService(smsIntent);
	}
	
	public static void broadcastDeactivationStatus(Context context, boolean successful) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.SUCCESSFUL", successful);
		context.sendBroadcast(i);

		Intent smsIntent = new Intent(context, SmsService.class);
		context.stopService(smsIntent);
	}

	public static void broadcastNutStatus(Context context, boolean completed) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.NUT_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.NUT_COMPLETED", completed);
		context.sendBroadcast(i);

		Intent smsIntent = new Intent(context, SmsService.class);
		context.stopService(smsIntent);
	}

	/**
	 * The length extras are only attached when enabled is true. For example, closeNUTFailed passes
	 * zeros with enabled false, so receivers see only ENABLED=false.
	 */
	public static void broadcastAccountStatus(Context context, int greetingLength,
			int tuiPassMaxLength, int tuiPassMinLength, boolean enabled) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.ACCOUNT_STATUS");
		i.putExtra("com.valsaro.vvm.intent.extra.ENABLED", enabled);
		if (enabled) {
			i.putExtra("com.valsaro.vvm.intent.extra.GREETING_LENGTH", greetingLength);
			i.putExtra("com.valsaro.vvm.intent.extra.TUI_PASS_MAX_LENGTH", tuiPassMaxLength);
			i.putExtra("com.valsaro.vvm.intent.extra.TUI_PASS_MIN_LENGTH", tuiPassMinLength);
			context.sendBroadcast(i);
		} else {
			context.sendBroadcast(i);
		}

		Intent smsIntent = new Intent(context, SmsService.class);
		context.stopService(smsIntent);
	}
	
	/**
	 * Notifies receivers and also queues the same action as work. That queued item only reaches
	 * onSimSwapped when the SIM gate in startNetworkOperation finds the SIM ready and not
	 * switched. Afterwards the message notification is dismissed and the widget refreshed.
	 */
	public static void broadcastSimSwap(Context context) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.SIM_SWAP");
		context.sendBroadcast(i);
		
		Intent intent = new Intent("com.valsaro.vvm.intent.action.SIM_SWAP");
		enqueueWork(context, intent);

		VVMNotification.actionDismissMessageNotification(context);
		VVMWidget.updateWidget(context);
	}

	/**
	 * Registering mListener here pairs with removeListener in onDestroy, so controller callbacks
	 * reach this instance only while it is alive.
	 */
	@Override
	public void onCreate() {
		VVMLog.d("VVM", "MailService::onCreate()");
		super.onCreate();
		MessagingControllerListeners.addListener(mListener);
		mAccountManager = AccountManager.getInstance(getApplicationContext());
		checkKitKatContactInfo(getApplicationContext());
}


	/**
	 * Branches that end in return finish the item there. The SMS status, SMS response timeout,
	 * copy transcriptions and CallerYd retry branches, and every action not matched here, continue
	 * into startNetworkOperation and then stop SmsService.
	 */
	@Override
	public void onHandleWork(Intent intent) {
		if (intent == null) return;

		// Controller and account are fetched anew for every item, so a change of default account
		// between items is picked up.
		controller = MessagingController.getInstance(getApplication());
		mAccount = Account.getDefaultAccount(this);

		if (ACTION_CHECK_SIM_SWAP.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_CHECK_SIM_SWAP");
			Utility.bootupTasks(this);
			return;
		} else if ("com.valsaro.vvm.intent.action.ENABLE_VVM".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_ENABLE_VVM");
			// A missing extra means enable.
			boolean isEnabled = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.ENABLED", true);
			// The disabled-by-user flag is cleared before any branch runs, so an enable request
			// clears it even when no activation follows.
			Preferences.getPreferences(this).setVVMDisabledByUser(false);
			if (mAccount == null) {
				if (isEnabled) {
					mAccountManager.activateAccount();
				}
            } else {
            	final Account.ProvisionStatus provisionStatus = mAccount.getProvisionStatus();
            	// Enabling activates for status P, U, R or N. Disabling deactivates only for R or
            	// N, and also marks the VVM as disabled by the user and resets the after-update
            	// flag. Every other combination only leaves the flag cleared above.
            	if (isEnabled &&
            			(provisionStatus == Account.ProvisionStatus.P ||
            				provisionStatus == Account.ProvisionStatus.U ||
            				provisionStatus == Account.ProvisionStatus.R ||
            				provisionStatus == Account.ProvisionStatus.N)) {
            		mAccountManager.activateAccount();
            	} else if (!isEnabled &&
            			(provisionStatus == Account.ProvisionStatus.R ||
            				provisionStatus == Account.ProvisionStatus.N)) {
                    Preferences.getPreferences(this).setAfterUpdateExecution(false);
            		Preferences.getPreferences(this).setVVMDisabledByUser(true);
            		mAccountManager.deactivateAccount();
            	}
           }
     
			return;
		}
		else if (ACTION_REQUEST_SEND_TRANSCRIPT_AS_SMS.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_REQUEST_SEND_TRANSCRIPT_AS_SMS");
			boolean isPVMSubscribed = Preferences.getPreferences(this).isPVMSubscribed();
			// Without a PVM subscription the request is dropped with no broadcast.
			if (isPVMSubscribed) {
				mAccountManager.activateToTurnOnOffTranscriptAsSMS();
			}
			return;
		}
		else if (ACTION_ON_SMS_STATUS_RECEIVED.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_ON_SMS_STATUS_RECEIVED");
			// A missing extra reads as 0, which falls to the default branch and is only logged.
			int status = intent.getIntExtra("com.valsaro.vvm.intent.extra.STATUS", 0);
			ReceivedSmsStatusManager receivedSmsStatusManager = ReceivedSmsStatusManager.getInstance();
			switch (status) {
			case 1:
				mAccountManager.onStatusNew();
				break;
			case 2:
				// SMS_STATUS_READY
				receivedSmsStatusManager.clearStatuses();
				// Remember READY so that a following error status is ignored.
				receivedSmsStatusManager.add(2);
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
				// Example: READY (2) followed by error (9) clears the record and skips
				// onStatusError. A second 9 then finds no READY and is reported. Without a READY
				// first, 9 is recorded and reported at once.
				if (receivedSmsStatusManager.isReceived(2)) {
					receivedSmsStatusManager.clearStatuses();
				} else {
					receivedSmsStatusManager.add(9);
					mAccountManager.onStatusError();
				}
				break;
			case 10:
				mAccountManager.onStatusSimSwap();
				break;
			default:
				VVMLog.w("VVM", "*** MailService: Unknown status "+status+". Ignoring...");
			}
		}
		else if (ACTION_SMS_RESPONSE_TIMEOUT.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_SMS_RESPONSE_TIMEOUT");
			mAccountManager.onSmsResponseTimeout();
		}
		else if (ACTION_RESOLVE_DUPLICATE_MESSAGES.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_RESOLVE_DUPLICATE_MESSAGES");
			if (mAccount != null) {
				controller.resolveDuplicateMessages(mAccount);
			}
			return;
		}
		else if (ACTION_RESOLVE_CORRUPTED_MESSAGES.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_RESOLVE_CORRUPTED_MESSAGES");
			if (mAccount != null) {
				controller.resolveCorruptedMessages(mAccount);
			}
			return;
		}
		else if (ACTION_UPDATE_ALL_SENDERS.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_UPDATE_ALL_SENDERS");
			if (mAccount != null) {
				controller.updateAllSenders();
			}
			return;
		}
		else if (ACTION_COPY_TRANSCRIPTIONS.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_COPY_TRANSCRIPTIONS");
			if (mAccount != null) {
				// No return follows, so the item continues into startNetworkOperation, which has
				// no branch for it, and SmsService is stopped.
				controller.copyTranscriptionsToDatabase(mAccount);
			}
		}
		else if (ACTION_WELCOME.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_WELCOME");
			if (mAccount != null) {
				controller.checkWelcomeVoicemail();
			}
			return;
		}
		else if (ACTION_UPDATE_WELCOME.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_UPDATE_WELCOME");
			if (mAccount != null) {
				controller.updateWelcomeVoicemail();
			}
			return;
		}else if (ACTION_CHECK_KITKAT_VOICEMAIL.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_CHECK_KITKAT_VOICEMAIL");
			if (mAccount != null) {
				controller.checkKitKatInfoVoicemail();
			}
			return;
		}else if (ACTION_CHECK_KITKAT_CONTACT_INFO.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_CHECK_KITKAT_CONTACT_INFO");
			// Runs without an account check, unlike most neighbouring branches.
			controller.checkKitKatVVMContacts();
			return;
		}else if (ACTION_MULTILINE_UPSELL.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_MULTILINE_UPSELL");
			controller.checkMultilineUpsellVoicemail();
			return;
		}else if (ACTION_TRIAL_CONGRATS.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_TRIAL_CONGRATS");
			if (mAccount != null) {
				controller.checkTrialCongratsVoicemail();
			}
			return;
		} else if (ACTION_TRIAL_IS_ENDING.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_TRIAL_IS_ENDING");

			int trialDaysLeft = Preferences.getPreferences(this).getTrialDaysLeft();
			VVMLog.d("VVM", "Trial is ending: " + trialDaysLeft + " trial days left");
			long voicemailId;
			// A negative day count, or no account, does nothing. Example: 0 days checks the
			// trial-ended voicemail, 3 days checks the trial-ending voicemail, and 10 days keeps
			// voicemailId at -1 but still posts the notification and schedules the next one.
			if (mAccount != null && trialDaysLeft >= 0) {
				voicemailId = -1;
				if (trialDaysLeft == 0) { //Trial ended
					voicemailId = controller.checkTrialEndedVoicemail();
				} else if (trialDaysLeft <= 5) { //Trial is ending, 5 or fewer days left
					voicemailId = controller.checkTrialEndingVoicemail();
				}
				VVMNotification.postTrialEndingNotification(this, trialDaysLeft, voicemailId);
				mAccountManager.scheduleNextTrialNotification();
			}
			return;
		}
    	else if ("com.valsaro.vvm.intent.action.DISPLAY_NEW_MESSAGES_NOTIFICATION".equals(intent.getAction())){
    		VVMLog.d("Service", "VVM notification intent received.");
    		// Defaults to false when absent. It is passed to notifyUnreadMessages to mark a
    		// repost.
    		boolean isReposting = intent.getBooleanExtra("com.valsaro.vvm.EXTRA_REPOSTING_MESSAGES_NOTIFICATION", false);
    		if (mAccount != null) {
    			VVMNotification.notifyUnreadMessages(getApplicationContext(), mAccount, isReposting);
    		}
        	return;
    	}
    	else if ("com.valsaro.vvm.intent.action.NOTIFICATION_DISMISSED".equals(intent.getAction())){
    		VVMLog.d("Service", "VVM notification was DISMISSED by user");
    		// The flag stays false until synchronizeMailboxFinished sees a new message while the
    		// session has ended and sets it back to true.
    		Preferences.getPreferences(getApplicationContext()).setShouldShowMessageNotification(false);
    		// Additionally, reset number of new (unread) messages
    		if (mAccount != null){
    			resetNewMessageCounter(getApplicationContext(), mAccount);
    		}
        	return;
    	}
    	else if (RESET_NEW_MESSAGES_COUNTER.equals(intent.getAction())){
    		VVMLog.d("Service", "VVM reset new message counter intent received.");
			if (mAccount != null) {
				resetNewMessageCounter(getApplicationContext(), mAccount);
			}
        	return;
    	}
		else if ("com.valsaro.vvm.intent.action.DISPLAY_ACTIVATION_NOTIFICATION".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: DISPLAY_ACTIVATION_NOTIFICATION");
			// Both extras default to false, so an intent without them posts a failed,
			// non-transcript activation notification.
			boolean activationSuccessful = intent.getBooleanExtra("com.valsaro.vvm.EXTRA_WAS_ACTIVATION_SUCCESSFUL", false);
			boolean isTranscriptRequest = intent.getBooleanExtra("com.valsaro.vvm.EXTRA_TRANSCRIPT_REQUEST", false);
			VVMNotification.postActivationNotification(getApplicationContext(), activationSuccessful, isTranscriptRequest);
			return;
		}
		else if (MailService.ACTION_RETRY_CALLERYD_CHALLENGE.equals(intent.getAction())) {
			// There is no return after the challenge, so this action also passes through
			// startNetworkOperation and the SmsService stop below.
			startCallerYDChallenge();
		}

		// The SIM gate inside startNetworkOperation may return early. That return only leaves the
		// helper, so SmsService is still stopped below for every item that gets this far.
		startNetworkOperation(intent, controller);

		Intent smsIntent = new Intent(this, SmsService.class);
		stopService(smsIntent);
	}

	private void startCallerYDChallenge() {
		if (!CallerYDVisbilityController.isCallerYdEnabled())return;

		VVMLog.d("VVM_CYD", "MailService: starting callerYd challenge from retry");
		CallerYd.getInstance(this).startChallenge();
	}

	/**
	 * Handles the actions that need the network. The first step is a gate: while the SIM is not
	 * ready or has been switched, only the migration check goes on, and an activation request runs
	 * only when an MSISDN check is needed. Every other action is dropped without a broadcast.
	 */
	private void startNetworkOperation(Intent intent, MessagingController controller) {
		// Example: a ready SIM that has been switched still fails this test, because either
		// condition alone closes the gate.
		if (!Preferences.getPreferences(this).isSimStateReady()
				|| Preferences.getPreferences(this).isSimSwitch()) {
			VVMLog.w("VVM", "MailService: SIM not ready or switched");
			if (CHECK_MIGRATION_STATUS.equals(intent.getAction())) {
				VVMLog.d("VVM", "*** MailService: skip over typical SIM swap when "
						+ "CHECK_MIGRATION_STATUS");
				// fall through, allow migration operation to continue
			}
			else {
				if (ACTION_ACTIVATE_VVM.equals(intent.getAction())
						&& Preferences.getPreferences(this).isMsisdnCheckNeeded()) {
					VVMLog.d("VVM", "*** MailService: ACTION_ACTIVATE_VVM (allowed for MSISDN check)");
					// Activation is done here and the method returns below, so the
					// ACTION_ACTIVATE_VVM branch further down is not reached a second time.
					mAccountManager.activateAccount();

				}
				return;
			}
		}

		if ("com.valsaro.vvm.intent.action.SYNC_INBOX".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_SYNC_INBOX");
			// Without an existing, activated account no sync is attempted. SmsService is still
			// stopped so it does not linger.
			if (Account.isAccountExistsAndActivated(mAccount)) {
				syncInboxOrMessage(controller, intent);
			} else {
				// stop the SmsService
				Intent smsIntent = new Intent(this, SmsService.class);
				stopService(smsIntent);
			}
		} else if ("com.valsaro.vvm.intent.action.SET_PIN".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_SET_PIN");
			// Obtain and validate old PIN
			String oldPin = intent.getStringExtra("com.valsaro.vvm.intent.extra.OLD_PIN");
			// An empty or missing old PIN fails locally. The listener broadcasts the localized
			// error, and the controller is never called.
			if (TextUtils.isEmpty(oldPin)) {
				mListener.changeTUIPassFailed(mAccount, getString(R.string.account_setup_old_pin_not_valid));
				return;
			}
			// Obtain new PIN
			String newPin = intent.getStringExtra("com.valsaro.vvm.intent.extra.NEW_PIN");

			// With no account, no password change is attempted and no status broadcast follows.
			if (mAccount != null) {
				controller.changeTUIPassword(mAccount, oldPin, newPin, mListener);
			}
		} else if ("com.valsaro.vvm.intent.action.CLOSE_NUT".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_CLOSE_NUT");
			if (mAccount != null) {
				// The AccountManager is told first, then the controller closes the NUT with
				// mListener receiving the result.
				mAccountManager.readyForNUTClosed();
				controller.closeNUT(mAccount, mListener);
			}
		} else if ("com.valsaro.vvm.intent.action.SYNC_GREETINGS".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_SYNC_GREETINGS");
			if (Account.isAccountExistsAndActivated(mAccount)) {
				controller.synchronizeMailbox(mAccount, "Greetings");
			}
		} else if ("com.valsaro.vvm.intent.action.UPLOAD_GREETING".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_UPLOAD_GREETING");
			if (Account.isAccountExistsAndActivated(mAccount)) {
				String greetingUri = intent.getStringExtra("com.valsaro.vvm.intent.extra.GREETING_URI");
				if (greetingUri != null) {
					boolean setActive = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE",
							false);
					String label = intent.getStringExtra("com.valsaro.vvm.intent.extra.LABEL");
					String messageUid = intent.getStringExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID");
					controller.uploadGreeting(mAccount, greetingUri, setActive, label, messageUid);
				}
			}
		} else if ("com.valsaro.vvm.intent.action.RENAME_GREETING".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_RENAME_GREETING");
			if (Account.isAccountExistsAndActivated(mAccount)) {
				String greetingUri = intent.getStringExtra("com.valsaro.vvm.intent.extra.GREETING_URI");
				if (greetingUri != null) {
					boolean setActive = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE",
							false);
					String label = intent.getStringExtra("com.valsaro.vvm.intent.extra.LABEL");
					String messageUid = intent.getStringExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID");
					controller.renameGreeting(mAccount, greetingUri, setActive, label, messageUid);
				}
			}
		} else if ("com.valsaro.vvm.intent.action.TOGGLE_ACTIVE_GREETING".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_TOGGLE_ACTIVE_GREETING");
			if (Account.isAccountExistsAndActivated(mAccount)) {
				boolean setActive = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.SET_ACTIVE", false);
				String messageUid = intent.getStringExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID");
				controller.turnOnOffGreeting(mAccount, messageUid, setActive);
			}
		} else if (ACTION_RUN_PENDING_COMMANDS.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_RUN_PENDING_COMMANDS");
			
			// When set, only the SOC is added and the flag cleared. The PVM request and pending
			// commands wait for a later run of this action.
			if (Preferences.getPreferences(this).isAddVVMSocPending()) {
				VVMLog.d("VVM", "AddVVMSocPending is set");				
					VVMLog.d("VVM", "should have cellular route, calling mAccountManager.addSoc()");		
					mAccountManager.addVvmSoc();
				
				VVMLog.d("VVM", "clear AddVVMSocPending");
				Preferences.getPreferences(this).setAddVVMSocPending(false);
			} else {
				int requestPVM = Preferences.getPreferences(this).getPendingPVMRequest();

				// -1: no pending request, 2: pending user status check
				if (requestPVM != -1) {
					Preferences.getPreferences(this).setPendingPVMRequest(-1);
					if (requestPVM == 2) {
						VVMLog.d("VVM", "found PENDING_USER_STATUS_CHECK");
						mAccountManager.requestUserStatusCheck();
					}
				}

				// Example: a stored 2 triggers the user-status check and then the pending
				// commands. A stored -1 runs only the pending commands. Any other value is just
				// cleared, with no further action in this run.
				if ((requestPVM == 2 
						|| requestPVM == -1) && Account.isAccountExistsAndActivated(mAccount)) {
					VVMLog.d("VVM", "have an activated account, processPendingCommands()");	
					controller.processPendingCommands(mAccount);
				}
			}
		} else if (ACTION_RUN_PENDING_SMS_COMMANDS.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_RUN_PENDING_SMS_COMMANDS");
			Preferences prefs = Preferences.getPreferences(this);
			if (prefs.isAccountActivationPending()) {
				prefs.setAccountActivationPending(false);
				actionActivateVVM(getApplicationContext());
			}
		} else if (ACTION_DELETE_GREETING.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_DELETE_GREETING");
			if (Account.isAccountExistsAndActivated(mAccount)) {
				String uid = intent.getStringExtra("com.valsaro.vvm.intent.extra.MESSAGE_UID");
				long messageId = intent.getLongExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", -1L);
				// A non-negative id selects lookup by local id, otherwise lookup by uid. If the
				// greeting is not in the local Greetings folder, nothing is deleted and no
				// broadcast is sent.
				LocalStore.LocalMessage message = (messageId >=0)
						? getLocalMessageById(mAccount, this, "Greetings", Long.toString(messageId))
						: getLocalMessageByUid(mAccount, this, "Greetings", uid);
				if (message == null) {
					return;
				}
				controller.deleteGreeting(mAccount, uid, Long.toString(messageId));
			}
		} else if (ACTION_DELETE_MESSAGE.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_DELETE_MESSAGE");
			if (Account.isAccountExistsAndActivated(mAccount)) {
				List<String> messageIds = intent.getStringArrayListExtra(
						"com.valsaro.vvm.intent.extra.MULTIPLE_MESSAGE_ID");
				// A missing or empty id list is only logged. The controller is not called.
				if (messageIds == null || messageIds.isEmpty()) {
					VVMLog.e("VVM", "Attempting deleting messages with null IDs" );
				} else {
					List<LocalStore.LocalMessage> localMessages = new ArrayList<>();
					for (String messageId : messageIds) {
						LocalStore.LocalMessage localMessage =
								getLocalMessageById(mAccount, this, "INBOX", messageId);
						// Ids with no local INBOX message are skipped. If none match,
						// deleteMessages receives an empty list.
						if (localMessage != null) {
							localMessages.add(localMessage);
						}
					}
					controller.deleteMessages(mAccount, "INBOX", localMessages);
				}
			}
		} 
		else if (ACTION_ADD_PVM_SOC.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_ADD_PVM_SOC");	
			mAccountManager.addPremiumPvmSoc();
		}else if (ACTION_REMOVE_PVM_SOC.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_REMOVE_PVM_SOC");
			mAccountManager.removePVMSoc();
		} else if (ACTION_ACTIVATE_VVM.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_ACTIVATE_VVM");
			mAccountManager.activateAccount();
			return;
		} else if (ACTION_CHECK_USER_STATUS.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_CHECK_USER_STATUS");
			boolean skipTrialSubscription =
					intent.getBooleanExtra(EXTRA_SKIP_TRIAL_SUBSCRIPTION, false);
			// Only an existing but inactive account blocks the check. A null account still asks
			// AccountManager for the user status.
			if (mAccount != null && !mAccount.isActivated()) {
				VVMLog.d("VVM", "*** MailService: ACTION_UPDATE_USER_STATUS ignored " +
						"(account might be disabled)");
			} else {
				mAccountManager.requestUserStatusCheck(skipTrialSubscription);
			}
			return;
		} else if (ACTION_CHECK_USER_STATUS_RETRY.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_CHECK_USER_STATUS_RETRY");
			boolean skipTrialSubscription =
					intent.getBooleanExtra(EXTRA_SKIP_TRIAL_SUBSCRIPTION, false);
			VVMLog.d("VVM", "*** MailService: EXTRA_SKIP_TRIAL_SUBSCRIPTION: " + skipTrialSubscription);
			if (mAccount != null && !mAccount.isActivated()) {
				VVMLog.d("VVM", "*** MailService: ACTION_REQUEST_USER_STATUS_CHECK ignored " +
						"(account might be disabled)");
			} else {
				mAccountManager.requestUserStatusCheckFromRetry(skipTrialSubscription);
			}
			return;
		} else if (ACTION_GET_VM2E_STATUS.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_GET_VM2E_STATUS");
			if (mAccount != null && !mAccount.isActivated()) {
				VVMLog.d("VVM", "*** MailService: ACTION_GET_VM2E_STATUS ignored " +
						"(account might be disabled)");
			} else {
				mAccountManager.requestGetVM2EmailStatus(false);
			}
			return;
		} else if (ACTION_GET_VM2E_STATUS_RETRY.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_GET_VM2E_STATUS_RETRY");
			if (mAccount != null && !mAccount.isActivated()) {
				VVMLog.d("VVM", "*** MailService: ACTION_GET_VM2E_STATUS_RETRY ignored " +
						"(account might be disabled)");
			} else {
				mAccountManager.requestGetVM2EmailStatus(true);
			}
			return;
		} else if (ACTION_PUT_VM2E_STATUS.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_PUT_VM2E_STATUS");
			// Defaults to true and passes a possibly null address list straight to
			// putVM2EmailStatus.
			boolean status = intent.getBooleanExtra(EXTRA_VM2E_ENABLEMENT_STATUS, true);
			ArrayList<String> addresses = intent.getStringArrayListExtra(EXTRA_VM2E_ADDRESSES);
			mAccountManager.putVM2EmailStatus(status, addresses);
		} else if ("com.valsaro.vvm.intent.action.SIM_SWAP".equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_SIM_SWAP");
			mAccountManager.onSimSwapped();
			
			// After the account handles the swap, a connectivity configuration request is made
			// with the fixed reason text shown.
			ConfigurationRequest.getInstance().callManageConnectivity(getApplicationContext(), "SIM swap");
			return;
		} else if (ACTION_REQUEST_CONFIGURATION.equals(intent.getAction())) {
			VVMLog.d("VVM", "*** MailService: ACTION_REQUEST_CONFIGURATION");
			String addMessage = intent.getStringExtra("com.valsaro.vvm.intent.extra.REQUEST_CONFIGURATION_MESSAGE");
			ConfigurationRequest.getInstance().callManageConnectivity(getApplicationContext(), addMessage);
			return;
    	} else if (CHECK_MIGRATION_STATUS.equals(intent.getAction())) {
			handleMigrationCheck(intent);
			return;
		}
		else if (ACTION_SYNC_SOLICITOR.equals(intent.getAction())) {
			// Reaches the solicitor only when the SIM gate is open.
			InboxSyncSolicitor.getInstance(this).onPeriodicCheck();
			return;
		} else if (ACTION_PRINT_GCM_TOKEN.equals(intent.getAction())) {
			VVMLog.d("VVM_GCM", "Active GCM token: " + (new GcmRegistrationStateManager(this)).getRegistrationId());
			return;
		}
		else if (ACTION_SYNC_INBOX_AFTER_MISSED_CALL.equals(intent.getAction())) {
			syncInboxAfterMissedCallIfNeeded();
		}
	}



	/**
	 * A new FlowController is built for every check. The activate-on-failure choice must be set
	 * before checkActivationFlow runs.
	 */
	private void handleMigrationCheck(Intent intent) {
		VVMLog.d("VVM", "*** MailService: CHECK_MIGRATION_STATUS");
		FlowController flowController = new FlowController(getApplicationContext());
		flowController.setActivateOnFailure(intent.getBooleanExtra(EXTRA_ACTIVATE_WHEN_NOT_MIGRATED, false));
		flowController.checkActivationFlow();
	}

	private void syncInboxAfterMissedCallIfNeeded() {
		VVMLog.d("VVM", "*** MailService: ACTION_SYNC_INBOX_AFTER_MISSED_CALL");
		if (!InboxSyncSolicitor.getInstance(this).isInboxSyncSuccesfullAfterMissedCallSync()) {
			VVMLog.d("VVM", "MailService: Sync inbox not completed - syncing messages after missed call");
			// Queues a separate SYNC_INBOX item without extras, which is then handled as a full
			// INBOX sync.
			actionSyncInbox(this, null);
		}
		else {
			VVMLog.d("VVM", "MailService: Sync inbox completed - no need to sync after missed call");
		}

	}



	/**
	 * Returns null both when the store lookup throws a MessagingException, which is logged, and
	 * when the folder has no message with that uid.
	 */
	private LocalStore.LocalMessage getLocalMessageByUid(Account account, Context context, String folderName,
			String uid) {
			try {
				LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), context, null);
				LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder) localStore.getFolder(folderName);
	            return localFolder.getMessage(uid);
			}
			catch (MessagingException me)
			{
				VVMLog.d("VVM", "Unable to get local message for uid: " + uid, me);
			}
			
			return null;
			
	}

	/**
	 * Same pattern as getLocalMessageByUid, but it looks the message up by its local database id
	 * string.
	 */
	private LocalStore.LocalMessage getLocalMessageById(Account account, Context context, String folderName,
			String id) {
		try {
			LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), context, null);
			LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder) localStore.getFolder(folderName);
			return (LocalStore.LocalMessage) localFolder.getMessageWithLocalId(id);
		}
		catch (MessagingException me) {
			VVMLog.d("VVM", "Unable to get local message for id: " + id, me);
		}

		return null;
	}

	private void syncInboxOrMessage(MessagingController controller, Intent intent) {
		// Without a resourceType extra the value is NONE's ordinal, which selects the plain URL
		// path below.
		int resourceType = intent != null ? intent.getIntExtra("resourceType", ResourceType.NONE.ordinal()) : ResourceType.NONE.ordinal();
		
		if (intent != null) {
			// Example: resourceURL plus a resourceType other than NONE hands the whole extras
			// bundle to syncMessage. resourceURL alone syncs by the URL string. No resourceURL
			// falls through to a full sync.
			if (intent.hasExtra("resourceURL") && resourceType != ResourceType.NONE.ordinal()) {
				controller.syncMessage(mAccount, intent.getExtras());
				return;
			} else if (intent.hasExtra("resourceURL")) {
				String resourceUrl = intent.getStringExtra("resourceURL");
				controller.syncMessage(mAccount, resourceUrl);
				return;
			}
		} 
		// Pending commands are processed first, then the INBOX folder is synchronized. Results
		// reach mListener through synchronizeMailboxFinished or synchronizeMailboxFailed.
		controller.processPendingCommands(mAccount);
		controller.synchronizeMailbox(mAccount, "INBOX");
	}

	/**
	 * Runs on the main thread, so session closing is handed to an AsyncTask. mAccount is passed as
	 * the task parameter, fixing the account at this moment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mAccount != null) {
			new AsyncTask<Account, Void, Void>() {

				@Override
				protected Void doInBackground(Account... accounts) {
					// controller is null when no work item ran in this instance, and then there is
					// no session to close.
					if (controller != null) {
						controller.closeSession(accounts[0]);
					}
					return null;
				}
			}.execute(mAccount);
		}
		MessagingControllerListeners.removeListener(mListener);
		// Clears remembered SMS statuses, so a READY seen by this instance cannot suppress an
		// error status handled by a later one.
		ReceivedSmsStatusManager.getInstance().clearStatuses();
	}

	/**
	 * Sets the INBOX folder's new-message count to 0 through the local store. A MessagingException
	 * is logged and otherwise ignored.
	 */
	private void resetNewMessageCounter(Context context, Account account) {
		try {
			final LocalStore localStore = (LocalStore) Store.getInstance(
					account.getLocalStoreUri(), context, null);
			final LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder) localStore.getFolder("INBOX");
			localFolder.setNewMessageCount(0);

		} catch (MessagingException me) {
			VVMLog.d("Mail Service", "reset number of new messages", me);
		}
	}

	/**
	 * Receives controller callbacks for this service and turns them into preference updates,
	 * notifications and broadcasts. Its methods call MailService's static broadcast helpers with
	 * the enclosing service as the context.
	 */
	public class Listener extends MessagingListener {
		/**
		 * Records the time of every successful sync and clears the foreground-sync-needed flag
		 * before the folder-specific steps.
		 */
		@Override
		public void synchronizeMailboxFinished(
				Account account,
				String folderName,
				int totalMessagesInMailbox,
				int unreadMessagesInMailbox,
				int newMessages,
				int usedSpace,
				boolean hasNewMessage) {
			VVMLog.d("VVM", "*** MailService: synchronizeMailboxFinished (" + folderName + "): " +
					"total=" + totalMessagesInMailbox + " new=" + newMessages + " unread=" +
					unreadMessagesInMailbox + ", usedSpace: " + usedSpace + ", hasNewMessage: " +
					hasNewMessage);
			Preferences preferences = Preferences.getPreferences(getApplicationContext());
      preferences.setInboxSuccessfulSyncTime(System.currentTimeMillis());
			preferences.setIsForegroundSynchronizationNeeded(false);
			if (folderName.equals("Greetings")) {
				VVMLog.d("VVM", "Saving Greetings count number: " + totalMessagesInMailbox + " to Preferences");
				preferences.setGreetingsCount(totalMessagesInMailbox);
			}

			if (folderName.equalsIgnoreCase("INBOX")) {
				broadcastSyncInboxStatus(getApplicationContext(), true);
				VVMNotification.validateVvmStorageState(getApplicationContext(), usedSpace);
				// A negative unread count leaves the widget unchanged.
				if (unreadMessagesInMailbox >= 0) {
					VVMWidget.updateWidget(getApplicationContext(), unreadMessagesInMailbox);
				}
				// The notification is posted only for a new message while VVMSession reports the
				// session ended. Setting the flag here re-enables notifications that a dismissal
				// turned off.
				if (hasNewMessage && VVMSession.isSessionEnded()) {
					preferences.setShouldShowMessageNotification(true);
					VVMLog.d("MailService", "synchronizeMailbox showNotification: " + preferences.shouldShowMessageNotification());
					VVMNotification.postNotification(getApplicationContext(), unreadMessagesInMailbox, newMessages, false);
				}
			} else if (folderName.equalsIgnoreCase("Greetings")) {
				broadcastSyncGreetingsStatus(getApplicationContext(), true);
			}

			// After any successful sync the sync-failed notification may be shown again later.
			// Both the data saver and sync-failed notifications are cleared now.
			Preferences.getPreferences(getApplicationContext()).setShouldShowSyncFailedNotification(true);
			NotificationManager notificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancel the sync failed and data saver notifications
			notificationManager.cancel(VVMConstants.DATA_SAVER_NOTIF);
			notificationManager.cancel(VVMConstants.SYNC_FAILED_NOTIF);
			VVMLog.d("VVM", "Sync successful, cancelling Sync Failed Notification and Data Saver notification");
			Preferences.getPreferences(getApplicationContext()).setShouldShowDataSaverDialog(false);
		}

		/**
		 * The failure notification is only posted while the app is in the background. There the
		 * foreground-sync flag is also set, and a background network restriction gets its own
		 * notification instead of the generic one.
		 */
		@Override
		public void synchronizeMailboxFailed(Account account, String folderName, Exception e) {
			VVMLog.d("VVM", "*** MailService: synchronizeMailboxFailed (" + folderName + ")");
			if (!VVM.isAppInForeground()) {
        Preferences.getPreferences(getApplicationContext()).setIsForegroundSynchronizationNeeded(true);
        if (NetworkUtils.isNetworkBackgroundRestricted(getApplicationContext())) {
            VVMNotification.showNetworkBackgroundRestrictedNotification(getApplicationContext());
        } else {
				VVMNotification.postSyncFailedNotification(getApplicationContext());
            }
			}
			if (folderName.equalsIgnoreCase("INBOX")) {
				broadcastSyncInboxStatus(MailService.this, false);
			} else if (folderName.equalsIgnoreCase("Greetings")) {
				broadcastSyncGreetingsStatus(MailService.this, false);
			}
		}

		/**
		 * Mirrors actionSetPinSync: it stores and saves the PIN, moves an N-status account to
		 * setup stage 1, then broadcasts success.
		 */
		@Override
		public void changeTUIPassCompleted(Account account, String newTUIPass) {
			account.setTUIPass(newTUIPass);
			account.save(Preferences.getPreferences(MailService.this));

			if (account.getProvisionStatus() == Account.ProvisionStatus.N) {
				account.setSetupStage(1);
			}

			broadcastSetPinStatus(MailService.this, true, null);
		}

		@Override
		public void changeTUIPassFailed(Account account, String errorMessage) {
			broadcastSetPinStatus(MailService.this, false, errorMessage);
		}

		/**
		 * Only an N-status account changes, back to setup stage 0. No broadcast is sent on
		 * success.
		 */
		@Override
		public void closeNUTCompleted(Account account) {
			if (account.getProvisionStatus() == Account.ProvisionStatus.N) {
				account.setSetupStage(0);
			}
		}

		/**
		 * Reports the failure as a disabled account with zero lengths, so receivers see
		 * ENABLED=false only.
		 */
		@Override
		public void closeNUTFailed(Account account, String error) {
			broadcastAccountStatus(MailService.this, 0, 0, 0, false);
		}

		/**
		 * An N-status account moves to setup stage 2 before the success broadcast.
		 */
		@Override
		public void setActiveGreetingCompleted(Account account) {
			if (account.getProvisionStatus() == Account.ProvisionStatus.N) {
				account.setSetupStage(2);
			}

			broadcastSetActiveGreetingStatus(MailService.this, true);
		}

		@Override
		public void setActiveGreetingFailed(Account account) {
			broadcastSetActiveGreetingStatus(MailService.this, false);
		}

		@Override
		public void toggleActiveGreetingCompleted(Account account) {
			broadcastToggleActiveGreetingStatus(MailService.this, true);
		}

		@Override
		public void toggleActiveGreetingFailed(Account account) {
			broadcastToggleActiveGreetingStatus(MailService.this, false);
		}

		/**
		 * Any two Listener instances compare equal, and hashCode below is fixed to match.
		 * Collections that compare by equals therefore treat every service's Listener as the same
		 * entry.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof MailService.Listener) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return Listener.class.hashCode();
		}
	}

	/**
	 * Exposes the same instance that onCreate registered.
	 */
	public Listener getListener() {
		return mListener;
	}

	/**
	 * A null intent is logged and dropped. Any exception thrown while enqueueing is caught and
	 * logged, so callers never see a failure and the work is silently lost. Every item uses
	 * JOB_ID.
	 */
	public static void enqueueWork(Context context, Intent work) {
		if (work == null){
			VVMLog.d("VVM", "*** MailService: Work is null");
			return;
		}

		try {
			SafeJobIntentService.enqueueWork(context, MailService.class, JOB_ID, work);
		}
		catch (Exception e) {
			VVMLog.e("VVM", "*** MailService: Error running work: " + work.toString(), e);
		}
	}
}
