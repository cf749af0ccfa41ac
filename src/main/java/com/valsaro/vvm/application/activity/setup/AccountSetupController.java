/*
 * Runs the voicemail account-setup wizard from one shared instance that holds the current step
 * (mState), the PIN and greeting the screens chose, and the activity now attached. A tap reaches
 * onClick, which picks a handler by mState; the handler starts a MailService request, shows a
 * progress bar and arms a 90-second UI timeout. Results arrive as local broadcasts, decoded by
 * AccountStatusBroadcastReceiver, or as MessagingListener callbacks in Listener. Both cancel the
 * timeout and post progress, dialog or toast messages to UIHandler, which applies them to
 * whichever activity is attached when they run. A separate path first requests a session instance
 * token through SITController and then runs the regular activation; it goes straight to regular
 * activation when the token conditions fail. Call registerReceivers before broadcasts can be
 * handled, and attach an activity through setActivity or onClick before the step handlers run.
 */
package com.valsaro.vvm.application.activity.setup;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.valsaro.tmoid.helperlib.sit.SessionInstanceToken;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMSession;
import com.valsaro.vvm.application.activity.AudioRecorder;
import com.valsaro.vvm.application.activity.EmailSetupActivity;
import com.valsaro.vvm.application.activity.MainActivity;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.common.CustomerCareStrings;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.nms.NMSAccountManager;
import com.valsaro.vvm.application.nms.SITLoader;
import com.valsaro.vvm.application.nmsFallback.EventType;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.permissions.PermissionCallable;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionSettableFutureTask;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.HexErrorCodeGenerator;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.sit.SITController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AccountSetupController implements View.OnClickListener {

	/**
	 * Action of a context-wide broadcast whose receipt runs performActivation. Unlike the status
	 * actions it is registered on the Context directly, not through LocalBroadcastManager.
	 */
	public static final String PERFORM_ACTIVATION_ACTION = "com.valsaro.PERFORM_ACTIVATION_ACTION";

	/**
	 * Message codes for UIHandler. Only MSG_UI_TIMEOUT is posted with a delay, and every result
	 * path removes it, so it fires only when no result arrives within the delay.
	 */
	private static final int MSG_UI_TIMEOUT = 1;
	private static final int MSG_PROGRESS_OFF = 2;
	private static final int MSG_DIALOG = 3;
	private static final int MSG_TOAST = 4;

	/**
	 * Applies queued UI updates to the activity held in mActivity when the message is handled, not
	 * when it was sent, so an activity attached in between gets the update. It is built with the
	 * no-argument Handler constructor, so it is bound to the looper of the thread that first
	 * creates the controller.
	 */
	public class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages handled while no activity is attached are dropped, not kept for a later
			// activity.
			if (mActivity == null) {
				VVMLog.w("VVM",
						"AccountSetupController.UIHandler.handleMessage("
								+ msg.what + "): mActivity null");
				return;
			}
			// Every handled message, toasts included, clears the in-progress flag, so
			// resumeActionInProgress stops restoring the progress bar once any update has landed.
			mActionInProgress = false;
			switch (msg.what) {
			// The timeout dialog passes true as the third argument to showErrorDialog; the result
			// dialogs posted through MSG_DIALOG pass false.
			case MSG_UI_TIMEOUT:
				mActivity
						.showErrorDialog(
								mActivity.getString(R.string.vvm_dialog_title),
								mActivity
										.getString(R.string.account_setup_taking_too_long),
								true);
				mActivity.stopProgressBar();
				break;
			case MSG_PROGRESS_OFF:
				mActivity.stopProgressBar();
				break;
			case MSG_DIALOG:
				// arg1 carries a string resource id for the title, and obj carries body text that
				// is already resolved.
				String msgDialog = (String) msg.obj;
				int titleId = msg.arg1;
				mActivity.showErrorDialog(mActivity.getString(titleId),
						msgDialog, false);
				break;
			case MSG_TOAST:
				String msgToast = (String) msg.obj;
				Toast.makeText(mActivity, msgToast, Toast.LENGTH_LONG)
						.show();
				break;
			}
		}

		/**
		 * Posts the timeout 1000 × 90 = 90 000 ms ahead. Each call queues one more message, but a
		 * single removeMessages(MSG_UI_TIMEOUT) from a result path clears all of them.
		 */
		public void sendTimeoutMessage() {
			Message message = Message.obtain();
			message.what = MSG_UI_TIMEOUT;
			sendMessageDelayed(message, 1000L * 90);
		}

		public void sendToastMessage(String msg) {
			Message message = Message.obtain();
			message.what = MSG_TOAST;
			message.obj = msg;
			sendMessage(message);
		}

		public void sendDialogMessage(int titleId, String msg) {
			Message message = Message.obtain();
			message.what = MSG_DIALOG;
			message.arg1 = titleId;
			message.obj = msg;
			sendMessage(message);
		}
	}

	public void setHandler(UIHandler handler) {
		// Messages already queued on the previous handler are still delivered by that handler.
		mHandler = handler;
	}

	private static final String TAG = "AccountSetupController";

	private static AccountSetupController mInstance = null;

	/**
	 * Created on first use behind a class lock. The constructor is private, so every setup screen
	 * shares this single instance and its step state.
	 */
	public static AccountSetupController getInstance() {
		if (mInstance == null) {
			synchronized (AccountSetupController.class) {
				if (mInstance == null) {
					mInstance = new AccountSetupController();
				}
			}
		}
		return mInstance;
	}

	private UIHandler mHandler = new UIHandler();

	private AccountSetupBaseActivity mActivity;

	/**
	 * Filled by setPin and setGreetingLabel from the screens and read only later, when the
	 * matching step runs after a next tap.
	 */
	private String mOldPin;
	private String mNewPin;
	private String mGreetingLabel;
	private boolean mDefaultGreeting;

	private AccountStatusBroadcastReceiver mAccountStatusReceiver = null;

	/**
	 * Set by the PVM and VM2E step handlers while their request is pending, and cleared by the
	 * first UIHandler message handled afterwards.
	 */
	private boolean mActionInProgress;

	/**
	 * Step codes stored in mState. The numbers do not follow the flow order (STATE_COMPLETE is 6,
	 * STATE_SIT is 11), so the code only ever compares them for equality.
	 */
	public static final int STATE_INIT = 1;
	public static final int STATE_PIN = 2;
	public static final int STATE_RECORD_GREETING = 3;
	public static final int STATE_COMPLETE = 6;

	// PVM/VM2T states
	public static final int STATE_SUBSCRIBE_TO_PVM = 4;
	public static final int STATE_VM2T_UNSUBSCRIBE = 7;

	// VM2Email states
	public static final int STATE_VM2E_SUBSCRIBE = 8;
	public static final int STATE_VM2E_UNSUBSCRIBE = 9;
	public static final int STATE_VM2E_EDIT_ADDR = 10;

	// SIT
	public static final int STATE_SIT = 11;

	/**
	 * Set when an activated account has not yet seen the welcome screen; the next tap then routes
	 * by setup stage in onAccountSetupNew.
	 */
	public static final int STATE_ACTIVATED_NEW = 5;

	public static final int STATE_ACTIVATION_RETRY = 12;
	
	/**
	 * Current step. onClick uses it to choose a handler, resumeActionInProgress uses it to decide
	 * whether to reattach, and onVm2ePutCompleted uses it to choose its message text.
	 */
	private int mState = STATE_INIT;

	/**
	 * True while the new-user flow runs. The activation and enablement broadcasts are ignored
	 * while it is false, and the PIN and greeting callbacks use it to choose between closing the
	 * new-user flow and just finishing the screen.
	 */
	private boolean mIsAccountSetup = false;

	/**
	 * Written from the permission task's denial callback and read by the waiting runnable on
	 * another thread. Nothing in this class sets it back to false.
	 */
	private boolean anyPermissionDeniedForonAccountSetupPin;

	private AccountSetupController() {
	}

	public void registerReceivers(Context context) {
		VVMLog.d(TAG, "registerReceivers");
		// The status receiver is created once and reused across register and unregister cycles.
		if (mAccountStatusReceiver == null) {
			mAccountStatusReceiver = new AccountStatusBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED");
		filter.addAction("com.valsaro.vvm.intent.action.ENABLEMENT_STATUS_UPDATED");
		filter.addAction("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED");
		filter.addAction("com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED");
		filter.addAction("com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED");
		filter.addAction("com.valsaro.vvm.intent.action.ACCOUNT_STATUS_NEW");
		filter.addAction("com.valsaro.vvm.intent.action.PUT_VM2E_STATUS_COMPLETED");
		filter.addAction("com.valsaro.vvm.intent.action.ACTION_PACKAGENAMES_INCOMPATIBLE");
		// The eight actions above are delivered only through LocalBroadcastManager, so only
		// senders in this process that use it reach this receiver.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				mAccountStatusReceiver, filter);
		// Each call creates a new PerformActivationBroadcast and replaces the field, so only the
		// newest instance can be unregistered later.
		registerPerformActivationReceiver(context);
	}

	public AccountStatusBroadcastReceiver getReceiver() {
		return mAccountStatusReceiver;
	}

	public void unregisterReceivers(Context context) {
		VVMLog.d(TAG, "unregisterReceivers");
		if (mAccountStatusReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					mAccountStatusReceiver);
		}
		// The context-wide receiver is unregistered even when the status receiver was never
		// created.
		unregisterPerformActivationReceiver(context);
	}

	/*
	 * Unregisters PerformActivationBroadcast receiver.
	 */
	void unregisterPerformActivationReceiver(Context context) {
		// Exceptions from unregistering are logged and swallowed. This includes a receiver that
		// was never registered with this context, for which Android throws
		// IllegalArgumentException.
		if (performActivationBroadcast != null) {
			try {
				context.unregisterReceiver(performActivationBroadcast);
			} catch (Exception e) {
				VVMLog.e(TAG,
								"An error occurred  during unregistering broadcast: "
										+ e.getMessage(), e);
			}
		}
	}

	/*
	 * Registers PerformActivationBroadcast receiver.
	 */
	void registerPerformActivationReceiver(Context context) {
		// Registered on the given context, so it stays registered only as long as that context
		// until unregisterPerformActivationReceiver runs with the same context.
		performActivationBroadcast = new PerformActivationBroadcast();
		context.registerReceiver(performActivationBroadcast, new IntentFilter(
				PERFORM_ACTIVATION_ACTION));
	}

	public void addListeners(Context context, MessagingListener listener) {
		// Listeners go to the shared MessagingControllerListeners registry. That registry is the
		// source of callbacks such as those in Listener.
		MessagingControllerListeners.addListener(listener);
	}

	public void removeListeners(Context context, MessagingListener listener) {
		MessagingControllerListeners.removeListener(listener);
	}

	public void setupAccount(Context context) {
		// The SMS source text is recorded only when the stored activation-failed time is negative.
		// The step is then reset to STATE_INIT and the request is marked in progress before the
		// setup screen opens.
		if (Preferences.getPreferences(context).getActivationFailedTime() < 0) {
			Preferences.getPreferences(context).setSmsSource(
					"new user launched app the first time");
		}
		mIsAccountSetup = true;
		mState = STATE_INIT;
		Preferences.getPreferences(context).setAccountRequestInProgress(true);
		LaunchSetupActivity.actionNewAccount(context, true);
	}

	/**
	 * Chooses the next screen from the default account's setup stage. Example: stage 0 on an
	 * activated account goes to the welcome screen (STATE_ACTIVATED_NEW) until it has been shown,
	 * then to PIN creation (STATE_PIN). A null context or a missing account returns early; stage 0
	 * on an account that is not activated, or any stage above 1, only sets mIsAccountSetup.
	 */
	public void setupAccountForNewUser(Context context) {
		if(context == null) {
			return;
		}
		
		mIsAccountSetup = true;
		Account amAccount = Account.getDefaultAccount(context);
		if (amAccount == null) {
			return;
		}
		int setupStage = amAccount.getSetupStage();
		if (setupStage == 0
				&& amAccount.isActivated()) {
			if (!Preferences.getPreferences(context).isWelcomeMessageShown()) {
				mState = AccountSetupController.STATE_ACTIVATED_NEW;
				VVMLog.d(TAG,
						"setupAccountForNewUser: welcome not shown, go to welcome screen");
				LaunchSetupActivity.actionNewAccount(context);
			}
			else {
				mState = AccountSetupController.STATE_PIN;
				VVMLog.d(TAG,
						"setupAccountForNewUser: PIN not setup yet, go to PIN setup");
				CreatePinActivity.actionCreatePin(context);
			}
		}
		// PIN already set up: close NUT and go to the inbox
		else if (setupStage == 1) { 
			// Stage 1 means the PIN is already set, so the new-user flow is closed in the
			// background. The timeout covers a missing closeNUT result.
			MailService.actionCloseNut(context);
			mHandler.sendTimeoutMessage();
		    VVMLog.d(TAG,
                    "setupAccountForNewUser: PIN already setup, go to Inbox");
		}
	}

	public void setupAccountForReadyUser(Context context) {
		// A ready user starts at STATE_COMPLETE, so the first next tap runs
		// onAccountSetupComplete.
		mState = AccountSetupController.STATE_COMPLETE;
		LaunchSetupActivity.actionNewAccount(context);
	}

	/**
	 * Attach to/detach from UI.
	 */
	public void setActivity(AccountSetupBaseActivity activity) {
		// Pass null to detach. UIHandler then drops updates until another activity attaches.
		mActivity = activity;
	}

	/**
	 * Used to preserve dialog/progress state
	 */
	public void resumeActionInProgress(AccountSetupBaseActivity activity) {
		// After the activity is recreated, a new PVMUpgradeActivity takes over mActivity only in
		// the two PVM steps, and a new EmailSetupActivity only in the three VM2E steps, and each
		// restarts the progress bar. Any other pairing leaves the previous activity attached.
		if (mActionInProgress) {
			if (activity instanceof PVMUpgradeActivity
					&& (mState == STATE_SUBSCRIBE_TO_PVM || mState == STATE_VM2T_UNSUBSCRIBE)) {
				mActivity = activity;
				mActivity.startProgressBar();
			} else if (activity instanceof EmailSetupActivity
					&& (mState == STATE_VM2E_EDIT_ADDR
							|| mState == STATE_VM2E_SUBSCRIBE || mState == STATE_VM2E_UNSUBSCRIBE)) {
				mActivity = activity;
				mActivity.startProgressBar();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only a view whose id is R.id.next counts as next; other views run only submit. The
		// view's context must be an AccountSetupBaseActivity, or the cast throws
		// ClassCastException.
		onClick((AccountSetupBaseActivity) v.getContext(),
				v.getId() == R.id.next);
	}

	public void onClick(AccountSetupBaseActivity activty, boolean isNext) {
		// Store the activity from which this is called.
		mActivity = activty;
		// The screen checks its own input in submit. Returning false stops here, before a step
		// runs and before the manual-retry flag below is set.
		if (mActivity.submit() == false) {
			return;
		}

		if (isNext) {
			VVMLog.d("VVM_Analytics",
					"AccountSetupController.java:onClick " + mState);
			switch (mState) {
			case STATE_INIT:
				onAccountSetupInit();
				break;
			case STATE_PIN:
				onAccountSetupPin();
				break;
			case STATE_RECORD_GREETING:
				onAccountSetupRecordGreeting(activty);
				break;
			case STATE_ACTIVATED_NEW:
				onAccountSetupNew();
				break;
			case STATE_COMPLETE:
				onAccountSetupComplete();
				break;
			case STATE_SUBSCRIBE_TO_PVM:
				onAccountSetupVm2tSubscribe();
				break;
			case STATE_VM2T_UNSUBSCRIBE:
				onAccountSetupVm2tUnsubscribe();
				break;
			case STATE_VM2E_SUBSCRIBE:
			// Editing addresses sends the same enable request as subscribing, with the pending
			// address list from preferences.
			case STATE_VM2E_EDIT_ADDR:
				onAccountSetupVm2eSubscribe();
				break;
			case STATE_VM2E_UNSUBSCRIBE:
				onAccountSetupVm2eUnsubscribe();
                break;
			case STATE_SIT:
				requestAccessToken();
				break;
			case STATE_ACTIVATION_RETRY:
				// This is the only caller here that shows progress before resetAndActivateMVVM,
				// which does not start a progress bar itself.
				mActivity.startProgressBar();
				resetAndActivateMVVM();
				break;
			default:
				break;
			}
		}
		// Runs for any click that passes submit, next or not, and marks the NMS retry policy's
		// next retry as manual when a policy exists.
		if (NMSAccountManager.getRetryPolicy() != null) {
			NMSAccountManager.getRetryPolicy().setManualRetry(true);
		}
	}

	/*
	 * Receives account status broadcasts and forwards them to the matching
	 * handler.
	 */
	public class AccountStatusBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Boolean extras default to false, so a broadcast without its status extra is handled as a
		 * failure. A null intent or action is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			String action = intent.getAction();
			VVMLog.d(TAG, "AccountStatusBroadcastReceiver: " + action);
			if ("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED".equals(action)) {
				boolean isActivated = intent.getBooleanExtra(
						"com.valsaro.vvm.intent.extra.ACTIVATION_STATUS", false);
				String activationStatusMsg = intent
						.getStringExtra("com.valsaro.vvm.intent.extra.ACTIVATION_STATUS_MSG");
				onAccountActivationStatusUpdated(isActivated,
						activationStatusMsg);
			} else if ("com.valsaro.vvm.intent.action.ENABLEMENT_STATUS_UPDATED".equals(action)) {
				boolean isEnabled = intent.getBooleanExtra(
						"com.valsaro.vvm.intent.extra.ENABLEMENT_STATUS", false);
				onAccountEnablementStatusUpdated(isEnabled);
			} else if ("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED".equals(action)) {
				boolean added = intent.getBooleanExtra(
						"com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS", false);
				String message = intent
						.getStringExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS_MSG");
				onSubscribeUserCompleted(added, message);
			} else if ("com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED".equals(action)) {
				boolean removed = intent.getBooleanExtra(
						"com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS", false);
				String message = intent
						.getStringExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS_MSG");
				onUnsubscribeUserCompleted(removed, message);
			} else if ("com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED".equals(action)) {
				boolean added = intent.getBooleanExtra(
						"com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS", false);
				String message = intent
						.getStringExtra("com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS_MSG");
				onAddVvmSocCompleted(added, message);
			} else if ("com.valsaro.vvm.intent.action.ACCOUNT_STATUS_NEW".equals(action)) {
				onAccountStatusNew();
			} else if ("com.valsaro.vvm.intent.action.PUT_VM2E_STATUS_COMPLETED".equals(action)) {
				boolean added = intent.getBooleanExtra(
						"com.valsaro.vvm.intent.extra.VM2E_STATUS", false);
				String message = intent
						.getStringExtra("com.valsaro.vvm.intent.extra.VM2E_MSG");
				onVm2ePutCompleted(added, message);
			} else if ("com.valsaro.vvm.intent.action.ACTION_PACKAGENAMES_INCOMPATIBLE".equals(action)) {
				// The incompatible-package action reads its flag from the enablement status extra,
				// not from an extra of its own.
				boolean added = intent.getBooleanExtra(
						"com.valsaro.vvm.intent.extra.ENABLEMENT_STATUS", false);
				onPackageNameIncompatible(added);
			}
		}
	}

	/**
	 * Receives messaging-controller results for the PIN change, greeting upload and new-user
	 * closing requests once addListeners has registered an instance. Each callback removes the
	 * pending timeout first, so the too-long dialog never follows a real result. The callbacks use
	 * mActivity directly, so an activity must still be attached when they fire.
	 */
	class Listener extends MessagingListener {

		@Override
		public void changeTUIPassCompleted(Account account, String newPass) {
			VVMLog.d("VVM",
					"AccountSetupController.Listener.changeTUIPassCompleted");
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			// The toast is queued through UIHandler, so it appears on whichever activity is
			// attached when the message is handled.
			mHandler.sendToastMessage(mActivity
					.getString(R.string.change_pin_success));
			if (mIsAccountSetup) {
				VVMLog.d("VVM_Analytics",
						"AccountSetupController.java:changeTUIPassCompleted Setup_PIN_Completed");
				ExternalLogger.logEvent("Setup_PIN_Completed");
			} else {
				VVMLog.d("VVM_Analytics",
						"AccountSetupController.java:changeTUIPassCompleted Change PIN Successfully");
				ExternalLogger.logEvent("Change PIN Successfully");
			}
			// During setup with an active session, the new-user flow is closed and the screen
			// stays open until closeNUTCompleted finishes it. Outside setup, or when the session
			// has ended, the screen finishes here.
			if (mIsAccountSetup) {
				mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
				if (!VVMSession.isSessionEnded()) {
					MailService.actionCloseNut(mActivity);
					mHandler.sendTimeoutMessage();
					return;
				} 
			}
			mActivity.finish();
		}

		@Override
		public void changeTUIPassFailed(Account account, String reason) {
			VVMLog.d("VVM",
					"AccountSetupController.Listener.changeTUIPassFailed");
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			// An empty or null reason is replaced by the generic change-PIN-failed text before the
			// dialog is queued and before the comparison below.
			if (TextUtils.isEmpty(reason)) {
				// this is used only when previous error message not available
				// (eg. change PIN failed)
				reason = mActivity.getString(R.string.change_pin_failed);
			}
			mHandler.sendDialogMessage(R.string.change_pin_failed, reason);
			if (mIsAccountSetup) {
				// Only during setup, and only when the reason equals the incorrect-PIN text
				// (ignoring case), the default TUI password is fetched asynchronously to record
				// whether the old PIN that was sent matched it.
				if (reason.equalsIgnoreCase(mActivity
						.getString(R.string.account_setup_incorrect_pin_error))) {
					final Map<String, String> eventParams = new HashMap<String, String>();
					
					final ResultListener<String> listener = new ResultListener<String>() {
						@Override
						public void onResult(String result) {
							// The map is filled inside the callback. The event therefore carries
							// one key, oldPasswordIsDefault, set to "true" or "false"; a failed
							// fetch logs nothing.
							eventParams.put("oldPasswordIsDefault",
									String.valueOf(TextUtils.equals(result, mOldPin)));
							ExternalLogger.logEvent("Old password mismatch during AccountSetup CreatePin request", eventParams);
							VVMLog.d("VVM_Analytics", "AccountSetupController.java: report event Old password mismatch during AccountSetup CreatePin request " + String.valueOf(eventParams));
						}

						@Override
						public void onException(Exception e) {
						}
					};
					Utility.getDefaultTuiPass(mActivity, listener);
				}
			}

		}

		@Override
		public void setActiveGreetingCompleted(Account account) {
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendToastMessage(mActivity
					.getString(R.string.greeting_upload_success));
			// During setup a successful upload moves straight on to closing the new-user flow, and
			// the screen stays until closeNUTCompleted. Outside setup the screen just finishes.
			if (mIsAccountSetup) {
				MailService.actionCloseNut(mActivity);
				mHandler.sendTimeoutMessage();
			} else {
				mActivity.finish();
			}
		}

		@Override
		public void setActiveGreetingFailed(Account account) {
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			mHandler.sendDialogMessage(R.string.vvm_dialog_title,
					mActivity.getString(R.string.account_setup_upload_greeting_failed));
		}

		@Override
		public void closeNUTFailed(Account account, String reason) {
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			mHandler.sendDialogMessage(R.string.vvm_dialog_title,
					mActivity.getString(R.string.account_setup_failed));
		}

		@Override
		public void closeNUTCompleted(Account account) {
			VVMLog.d("VVM",
					"AccountSetupController.Listener.closeNUTCompleted");

			VVMLog.d("VVM",
					"AccountSetupController.Listener.closeNUTCompleted");
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);

			// Setup ends here. The step becomes STATE_COMPLETE and mIsAccountSetup is cleared, so
			// later activation and enablement broadcasts are ignored; the account is then saved
			// with provision status R before the welcome message is inserted.
			mState = STATE_COMPLETE;
			mIsAccountSetup = false;
			account.setProvisionStatus(Account.ProvisionStatus.R);
			account.save(Preferences.getPreferences(mActivity));
			MailService.welcome(mActivity);
			// MainActivity opens with syncOnStart only while the session is active, but the setup
			// screen finishes in either case.
			if (!VVMSession.isSessionEnded()) {
				Intent intent = new Intent(mActivity, MainActivity.class);
				intent.putExtra("syncOnStart", true);
				VVMLog.d(TAG, "closeNUTCompleted: launching MainActivity");
				mActivity.startActivity(intent);
			}
			mActivity.finish();
		
			VVMLog.d("VVM_Analytics",
					"AccountSetupController.java:closeNUTCompleted Close_NUT_Completed");
			ExternalLogger.logEvent("Close_NUT_Completed");
		}
	}

	public void setState(int state) {
		mState = state;
	}

	public int getState() {
		return mState;
	}

	public void onAccountSetupInit() {

		VVMLog.d("VVM_Analytics",
				"AccountSetupController.java:onClick Init_Account");
		ExternalLogger.logEvent("Init_Account");

		// When the GID check passes, activation is forced. All four success and failure
		// notification and analytics flags are armed, the SMS source is recorded, and the initial
		// status check is set to forced only when none is already running. Then MailService
		// activates and the timeout is armed.
		if (Utility.isGidNotAvailableOrInWhitelist(mActivity,
				"AccountSetupController: onAccountSetupInit")) {
			mActivity.startProgressBar();
			// trigger force activation
			Preferences.getPreferences(mActivity)
					.setShouldShowActivationNotificationSuccess(true);
			Preferences.getPreferences(mActivity)
					.setShouldShowActivationNotificationFailure(true);
			Preferences.getPreferences(mActivity)
					.setShouldSendFlurryActivationEventSuccess(true);
			Preferences.getPreferences(mActivity)
					.setShouldSendFlurryActivationEventFailure(true);
			Preferences.getPreferences(mActivity).setSmsSource(
					"new user tapped next in welcome screen");
			if (!AccountManager.getInstance(mActivity)
					.isInitialStatusCheckInProgress()) {
				AccountManager.getInstance(mActivity)
						.setInitialActivationStatusForce(true);
			}
			MailService.actionActivateVVM(mActivity);
			mHandler.sendTimeoutMessage();
		} else {
			// When the GID check fails, a GID-not-in-whitelist activation error is stored with
			// group "Generic". No request is sent; only the delayed dialog below follows.
			Preferences prefs = Preferences.getPreferences(mActivity);
			prefs.setLatestActivationErrorName(
					VVM.ErrorMessages.PROCESS_GID_NOT_IN_WHITELIST, "Generic");
			mActivity.startProgressBar();
			// This Handler uses the calling thread's looper. After 2000 ms it stops progress and
			// calls showErrorDialog with null title and message on the activity held in mActivity
			// at that time.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mActivity.stopProgressBar();
					mActivity.showErrorDialog(null, null, false);

				}
			}, 2000);

		}
	}

	public void onAccountSetupNew() {
		// Routes by setup stage. Stage 1 opens greeting recording; stage 2 closes the new-user
		// flow in the background with progress and timeout; any other stage opens PIN creation.
		// New screens open only while the session is active, and the current screen finishes in
		// every branch except stage 2, where it waits for closeNUTCompleted.
		Account amAccount = Account.getDefaultAccount(mActivity);
		if (amAccount != null) {
			int setupStage = amAccount.getSetupStage();
			if (setupStage == 1) {
				if (!VVMSession.isSessionEnded()) {
					ExternalLogger.logEvent("Launch_Record_Greeting");
					VVMLog.d("VVM_Analytics",
							"AccountSetupController.java:onClick Launch_Record_Greeting");
					RecordGreetingActivity.actionRecordGreeting(mActivity, true);
				}
				mActivity.finish();
			} else if (setupStage == 2) {
				VVMLog.d("VVM_Analytics",
						"AccountSetupController.java:onClick Closing_NUT");
				ExternalLogger.logEvent("Closing_NUT");
				mActivity.startProgressBar();
				MailService.actionCloseNut(mActivity);
				mHandler.sendTimeoutMessage();
			} else {
				VVMLog.d("VVM_Analytics",
						"AccountSetupController.java:onClick NextButtonClicked Create_PIN");
				if (!VVMSession.isSessionEnded()) {
					ExternalLogger.logEvent("Create_PIN");
					VVMLog.d(TAG,
							"onAccountSetupNew: launching CreatePinActivity");
					CreatePinActivity.actionCreatePin(mActivity);
				}
				mActivity.finish();
			}
		} else {
			// With no default account only analytics are logged; no dialog appears and the screen
			// stays open.
			VVMLog.e("VVM",
					"Account is null when activating new user!");
			VVMLog.d("VVM_Analytics",
					"AccountSetupController.java:onClick Account_Null");
			ExternalLogger.logEvent("Account_Null");
		}
	}

	public void onAccountSetupPin() {

		// Makes sure READ_PHONE_STATE is granted before setting the PIN. Under the new permission
		// model, a missing grant starts a permission task and broadcasts the missing permission.
		// The code then proceeds at once if the grant is already present, or waits in the
		// background for the task executor.
		final PermissionHandler permissionHandler = PermissionHandler
				.getInstance();
		if (PermissionHandler.isNewPermissionModelActive()) {
			if (!permissionHandler
					.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
				PermissionSettableFutureTask<Integer> phoneStateTask = new PermissionSettableFutureTask(
						new PermissionCallable(
								Manifest.permission.READ_PHONE_STATE),
						Manifest.permission.READ_PHONE_STATE);
				phoneStateTask
						.execute(new PermissionSettableFutureTask.Task(Manifest.permission.READ_PHONE_STATE) {
							@Override
							public void onPermissionDenied() {
								super.onPermissionDenied();
								anyPermissionDeniedForonAccountSetupPin = true;
							}
						});
				permissionHandler
						.broadcastPermissionMissing(
								Manifest.permission.READ_PHONE_STATE,
								phoneStateTask);
			}

			// Checked again right after the request, so a grant that is already present skips the
			// background wait.
			if (permissionHandler
					.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
				onDoAccountSetupPin();
			} else {
				waitForPermissionsForActivate(PermissionSettableFutureTask
						.getExecutor());
			}
		} else {
			// Under the old permission model a missing grant is only broadcast. No wait is set up,
			// so the user has to tap next again.
			if (!permissionHandler
					.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
				VVMLog.d(TAG,
						"Critical permission READ_PHONE_STATE not granted");
				permissionHandler
						.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE);
			} else {
				onDoAccountSetupPin();
			}
		}
	}

	/**
	 * Runs the wait on a new fixed pool of two threads so the caller's thread is not blocked.
	 * awaitTermination with 60000 and TimeUnit.SECONDS allows up to 60 000 s (about 16.7 hours).
	 * When the executor terminates and no denial was recorded, onDoAccountSetupPin runs on that
	 * worker thread.
	 */
	private void waitForPermissionsForActivate(final ExecutorService executor) {
		Runnable mainRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					executor.awaitTermination(60000L, TimeUnit.SECONDS);
					if (anyPermissionDeniedForonAccountSetupPin) {
						VVMLog.d("VVM", "critical permission denied");
					} else {
						VVMLog.d("VVM", "Critical permission SUCCESS");
						onDoAccountSetupPin();
					}
				} catch (InterruptedException e) {
					VVMLog.d("VVM", "critical permission timeout", e);
					// Restores the interrupt flag after logging, so code further up the worker
					// thread can still see the interrupt.
					Thread.currentThread().interrupt();
				}
			}
		};
		ExecutorService service = Executors.newFixedThreadPool(2);
		service.execute(mainRunnable);
	}

	public void onDoAccountSetupPin() {
		// Checks the permission again, since this can run after the background wait. With the
		// grant, it sends the stored old and new PIN to MailService and arms the timeout; with no
		// default account it shows the create-PIN failure dialog instead. setPin must have run
		// first, or both PINs are still null.
		Account amAccount = Account.getDefaultAccount(mActivity);
		final PermissionHandler permissionHandler = PermissionHandler
				.getInstance();
		if (!permissionHandler
				.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
			VVMLog.d(TAG,
					"Critical permission READ_PHONE_STATE not granted");
			permissionHandler
					.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE);
		} else {
			mActivity.startProgressBar();
			if (amAccount != null) {
				MailService.actionSetPin(mActivity, mOldPin, mNewPin);
				mHandler.sendTimeoutMessage();
			} else {
				mActivity.stopProgressBar();
				mActivity.showErrorDialog(
						mActivity.getString(R.string.vvm_dialog_title),
						mActivity.getString(R.string.account_setup_create_pin_failed),
						false);
			}
		}
	}

	public void onAccountSetupRecordGreeting(Context context) {
		// Logs whether the default greeting was chosen. A custom greeting is uploaded from the
		// recorder's temporary file with the stored label. The default greeting skips the upload
		// and closes the new-user flow directly, and both paths arm the timeout.
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("using_Default", mDefaultGreeting ? "yes" : "no");
		VVMLog.d("VVM_Analytics",
				"AccountSetupController.java:onClick Upload_Greeting Upload_Greeting "
						+ eventParams);
		ExternalLogger.logEvent("Upload_Greeting", eventParams);
		mActivity.startProgressBar();
		if (mDefaultGreeting == false) {
			MailService.actionUploadGreeting(mActivity,
					AudioRecorder.getTempAudioFileName(context),
					mGreetingLabel, true);
			mHandler.sendTimeoutMessage();
		} else {
			MailService.actionCloseNut(mActivity);
			mHandler.sendTimeoutMessage();
		}
	}

	public void onAccountSetupComplete() {
		VVMLog.d(TAG,
				"Account setup complete, insert welcome voicemail and start main activity");
		// The welcome voicemail is inserted before MainActivity opens, and the screen finishes
		// even when the session has ended and no new screen opens.
		MailService.welcome(mActivity);
		if (!VVMSession.isSessionEnded()) {
			Intent intent = new Intent(mActivity, MainActivity.class);
			intent.putExtra("syncOnStart", true);
			VVMLog.d(TAG, "onAccountSetupComplete: launching MainActivity");
			mActivity.startActivity(intent);
		}
		mActivity.finish();
	}

	public void onAccountSetupVm2tSubscribe() {
		// The flag is set before the request so resumeActionInProgress can restore the progress
		// bar if the screen is recreated while waiting.
		mActionInProgress = true;
		mActivity.startProgressBar();
		MailService.addPVMSoc(mActivity);
		mHandler.sendTimeoutMessage();
	}

	public void onAccountSetupVm2tUnsubscribe() {
		// The unsubscribe request goes out only when preferences show a PVM subscription.
		// Otherwise it is only logged: no progress, dialog or timeout.
		if (Preferences.getPreferences(mActivity).isPVMSubscribed()) {
			mActionInProgress = true;
			mActivity.startProgressBar();

			VVMLog.d("VVM_Analytics",
					"AccountSetupController.java:onClick Click_Unsubscribe_VM2T");
			ExternalLogger.logEvent("Click_Unsubscribe_VM2T");

			MailService.removePVMSoc(mActivity);
			mHandler.sendTimeoutMessage();
		} else {
			VVMLog.d("VVM",
					"Cannot unsubscribe from VM2T! (Not PVM (paid or free trial) subscribed)");
		}
	}

	public void onAccountSetupVm2eSubscribe() {
        VVMLog.d(TAG, "onAccountSetupVm2eSubscribe");
        mActionInProgress = true;
        mActivity.startProgressBar();
        // Both VM2E requests send the pending address list from preferences. The boolean is true
        // to turn the feature on and false to turn it off.
        MailService.actionRequestPutVM2EmailStatus(mActivity, true,
				Preferences.getPreferences(mActivity).getPendingVm2eAddresses());
        mHandler.sendTimeoutMessage();
	}
	
	public void onAccountSetupVm2eUnsubscribe() {
        VVMLog.d(TAG, "onAccountSetupVm2eUnsubscribe");
		mActionInProgress = true;
		mActivity.startProgressBar();
		VVMLog.d("VVM_Analytics", "ExternalLogger event - Request to disable VM2Email");
		ExternalLogger.logEvent("Request to disable VM2Email");
		MailService.actionRequestPutVM2EmailStatus(mActivity, false,
				Preferences.getPreferences(mActivity).getPendingVm2eAddresses());
		mHandler.sendTimeoutMessage();
	}

	public void setPin(String oldPin, String newPin) {
		// Stored only. onDoAccountSetupPin reads them when the PIN step runs.
		mOldPin = oldPin;
		mNewPin = newPin;
	}

	public void setGreetingLabel(String label, boolean defaultGreeting) {
		// defaultGreeting true makes onAccountSetupRecordGreeting skip the upload and close the
		// new-user flow directly.
		mGreetingLabel = label;
		mDefaultGreeting = defaultGreeting;
	}

	public void onAccountEnablementStatusUpdated(final boolean status) {
        VVMLog.d(TAG, "onAccountEnablementStatusUpdated: " + status);

        //ignore any caught intents if the user is not in Setup process
        if (!mIsAccountSetup) {
            return;
        }
        mHandler.removeMessages(MSG_UI_TIMEOUT);
        // Success is recorded even when no activity is attached, so the step becomes
        // STATE_COMPLETE and later setup broadcasts are ignored.
        if (status) {
            mState = STATE_COMPLETE;
            mIsAccountSetup = false;
            VVMLog.d("VVM", "Account has been setup in the background");
        }
        if (mActivity != null) {
            if (!status) {
                mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
                mHandler.sendDialogMessage(R.string.vvm_dialog_title, mActivity.getString(R.string.account_setup_failed));
            } else {
                boolean welcomeMessageShown = Preferences.getPreferences(mActivity).isWelcomeMessageShown();
                // MainActivity opens only when the session is active and the welcome message was
                // already shown. If the welcome has not been shown, the screen stays open and only
                // the progress bar stops.
                if(!VVMSession.isSessionEnded() && welcomeMessageShown){
                    VVMLog.d(TAG, "onAccountEnablementStatusUpdated: launching MainActivity");
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    intent.putExtra("syncOnStart", true);
                    mActivity.startActivity(intent);
                }
                mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
                if (welcomeMessageShown) {
                    mActivity.finish();
                }
            }
        }
	}

	public void onAccountActivationStatusUpdated(final boolean status,
			final String statusMessage) {
        VVMLog.d(TAG, "onAccountActivationStatusUpdated: " + status + " msg: " + statusMessage);

        //ignore any caught intents if the user is not in Setup process
        if (!mIsAccountSetup) {
            return;
        }
        // Only failures are acted on. Success just cancels the timeout and leaves the next move to
        // the enablement or account-status broadcasts.
        mHandler.removeMessages(MSG_UI_TIMEOUT);
        if (mActivity != null) {
            if (!status) {
                // A null server message is replaced by the setup-failed text; an empty string is
                // shown as it is.
                String message = statusMessage == null ? mActivity
                        .getString(R.string.account_setup_failed)
                        : statusMessage;
                mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
                mHandler.sendDialogMessage(R.string.vvm_dialog_title, message);
            }
        }
	}

	public void onAddVvmSocCompleted(final boolean status,
			final String statusMessage) {
        VVMLog.d(TAG, "onAddVvmSocCompleted: " + status + " " + statusMessage);
		// Handled whether or not setup is running. Success only cancels the timeout; failure with
		// an empty message shows the customer-care default provisioning text.
		mHandler.removeMessages(MSG_UI_TIMEOUT);
		if (!status) {
			if (mActivity == null) {
				return;
			}
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			String message = TextUtils.isEmpty(statusMessage) ? CustomerCareStrings.ACCOUNT_SETUP_PROVISIONING_FAILED_DEFAULT_MSG
					.getString(mActivity) : statusMessage;
			mHandler.sendDialogMessage(R.string.vvm_dialog_title, message);
		}
	}

	public void onSubscribeUserCompleted(final boolean status,
			final String statusMessage) {
        VVMLog.d(TAG, "onSubscribeUserCompleted: " + status + " " + statusMessage);
		// Success shows the upgraded dialog. Failure falls back to the upgrade-failed text when
		// the message is empty, and logs that text under the key "Message" before showing it.
		if (status) {
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			mHandler.sendDialogMessage(R.string.pvm_dialog_title, mActivity
					.getString(R.string.pvm_upgraded_dialog_message));
			VVMLog.d("VVM_Analytics",
					"AccountSetupController.java:addSOCCompleted Subscribe_VM2Text_Success");
			ExternalLogger.logEvent("Subscribe_VM2Text_Success");
		} else {
			if (mActivity == null) {
				return;
			}
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			String text = statusMessage;
			if (TextUtils.isEmpty(statusMessage)) {
				text = mActivity.getString(R.string.pvm_upgrade_failed_message);
			}

			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("Message", text);

			VVMLog.d("VVM_Analytics",
					"AccountSetupController.java:addSOCFailed Subscribe_VM2Text_Fail "
							+ eventParams);
			ExternalLogger.logEvent("Subscribe_VM2Text_Fail", eventParams);
			mHandler.sendDialogMessage(R.string.pvm_dialog_title, text);
		}
	}

	public void onUnsubscribeUserCompleted(final boolean status,
			final String statusMessage) {
        VVMLog.d(TAG, "onUnsubscribeUserCompleted: " + status + " " + statusMessage);
		// Both outcomes stop progress and show a dialog under the unsubscribe title. On failure
		// the server message is used unless it is empty.
		if (status) {
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			mHandler.sendDialogMessage(R.string.unsubscribe_pvm_label,
					mActivity.getString(R.string.unsubscribe_pvm_dialog_success));
		} else {
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			if (TextUtils.isEmpty(statusMessage)) {
				mHandler.sendDialogMessage(
						R.string.unsubscribe_pvm_label,
						mActivity
								.getString(R.string.unsubscribe_pvm_dialog_failed_message));
			} else {
				mHandler.sendDialogMessage(R.string.unsubscribe_pvm_label,
						statusMessage);
			}
		}
	}

	public void onAccountStatusNew() {
        VVMLog.d(TAG, "onAccountStatusNew");

		// this should done in all cases to ensure that the account setup
		// process is ended cleanly
		mHandler.removeMessages(MSG_UI_TIMEOUT);

		Account amAccount = Account.getDefaultAccount(mActivity);
		if (amAccount != null) {
			// Routes by the setup stage the server reports. Stage 1 opens greeting recording and
			// stage 2 closes the new-user flow. Otherwise, once the welcome has been shown, PIN
			// creation opens; if it has not, the step becomes STATE_ACTIVATED_NEW so the next tap
			// runs onAccountSetupNew.
			int setupStage = amAccount.getSetupStage();
			if (setupStage == 1) {
				mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
				if (!VVMSession.isSessionEnded()) {
					RecordGreetingActivity.actionRecordGreeting(mActivity, true);
				}
				mActivity.finish();
			} else if (setupStage == 2) {
				MailService.actionCloseNut(mActivity);
				mHandler.sendTimeoutMessage();
			} else {
			  boolean welcomeMessageShown = Preferences.getPreferences(mActivity).isWelcomeMessageShown();
				mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
				if (mActivity != null) {
					if (welcomeMessageShown) {
					  if(!VVMSession.isSessionEnded()){
						  VVMLog.d(TAG,
								  "onAccountStatusNew: launching CreatePinActivity");
						  CreatePinActivity.actionCreatePin(mActivity);
					  }
						mActivity.finish();
					} else {
						// Welcome screen not shown yet
						setState(AccountSetupController.STATE_ACTIVATED_NEW);
					}
				} else {
					VVMLog.d("VVM",
							"AccountSetupController.AccountListener.nutCompleted: mActivity null, not doing CreatePinActivity");
				}
			}
		}
	}

	public void onVm2ePutCompleted(final boolean status,
			final String statusMessage) {
		VVMLog.d(TAG, "onVm2ePutCompleted: " + status + " " + statusMessage);
		// Example on success in STATE_VM2E_SUBSCRIBE: the screen goes back and the turn-on success
		// text replaces the server message in a short toast. In any state other than the three
		// VM2E steps, a non-null server message is toasted as it is.
		String text = statusMessage;
		if (status) {
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			if (mActivity != null) {
				mActivity.onBackPressed();
				if (mState == STATE_VM2E_SUBSCRIBE) {
					text = mActivity.getString(R.string.vm2e_turn_on_dialog_success);
				} else if (mState == STATE_VM2E_UNSUBSCRIBE) {
					text = mActivity.getString(R.string.vm2e_turn_off_dialog_success);
				} else if (mState == STATE_VM2E_EDIT_ADDR) {
					text = mActivity.getString(R.string.vm2e_update_dialog_success);
				}

				if (null != text) {
					showToast(text);
				}
			}
		} else {
			mHandler.removeMessages(MSG_UI_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
			text = statusMessage;
			// On failure an empty server message is replaced by text that names the self-service
			// portal. The fallback-flow text takes priority over the step-specific texts. If the
			// text is still empty, for example with no activity attached, no dialog appears.
			if (TextUtils.isEmpty(statusMessage) && null != mActivity) {
				
				if (VMASFallbackFlowController.getInstance(mActivity)
						.isFallbackFlowType()) {
					text = mActivity.getString(R.string.vm2e_fallback_flow_dialog_failure,
							Utility.getSelfServicePortalNameString(mActivity));
				} else {
					if (mState == STATE_VM2E_SUBSCRIBE) {
						text = mActivity.getString(R.string.vm2e_turn_on_dialog_failure,
								Utility.getSelfServicePortalNameString(mActivity));
					} else if (mState == STATE_VM2E_UNSUBSCRIBE) {
						text = mActivity.getString(R.string.vm2e_turn_off_dialog_failure,
								Utility.getSelfServicePortalNameString(mActivity));
					} else if (mState == STATE_VM2E_EDIT_ADDR) {
						text = mActivity
								.getString(
										R.string.vm2e_save_dialog_failure,
										Utility.getSelfServicePortalNameString(mActivity));
					}
				}
			}
			if (!TextUtils.isEmpty(text)) {
				mHandler.sendDialogMessage(R.string.vvm_dialog_title, text);
			}
		}
	}

	public void showToast(String msg) {
		// Shown at once as LENGTH_SHORT on the calling thread, while UIHandler toasts are
		// LENGTH_LONG and queued.
		Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
	}

	public void onPackageNameIncompatible(final boolean added) {
		// Nothing happens when no activity is attached. A true flag opens MainActivity with
		// FLAG_ACTIVITY_CLEAR_TOP and finishes this screen; false stops progress and shows the
		// setup-failed dialog.
		if (mActivity != null) {
			if (!added) {
				mHandler.sendEmptyMessage(MSG_PROGRESS_OFF);
				mHandler.sendDialogMessage(R.string.vvm_dialog_title,
						mActivity.getString(R.string.account_setup_failed));
			} else {
				VVMLog.d(TAG, "onPackageNameIncompatible: launching MainActivity");
				Intent intent = new Intent(mActivity, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				mActivity.finish();
			}

		}
	}

	public boolean isAccountSetup() {
		return mIsAccountSetup;
	}

	/*
	 * Performs activation with default MVVM flow.
	 */
	void performActivation() {
		// The MVVM-ready flag is set before the fallback check, so it stays set even when fallback
		// is active and activation is skipped.
		Preferences.getPreferences(mActivity).setIsMVVMReady(true);
		if (VMASFallbackFlowController.getInstance(mActivity
				.getApplicationContext()).isFallbackFlowType()) {
			VVMLog.v("VVM_SmsController",
					"Do not activate with MVVM, fallback flow on.");
		} else {
			resetAndActivateMVVM();
		}
	}

	/*
	 * Perform activation with MVVM on NMS. Resets previous provisioning
	 * process.
	 */
	void resetAndActivateMVVM() {
		VVMLog.v("VVM_SmsController",
				"Reset current activation state and activate with MVVM.");
		// The step is set to STATE_SIT first, so when the token request fails without fallback a
		// later next tap retries the token.
		setState(AccountSetupController.STATE_SIT);
		resetPreviousActivationProcess();
		Preferences.getPreferences(mActivity).setIsMVVMReady(true);
		requestAccessToken();
	}

	/*
	 * Resets previous activation state.
	 */
	private void resetPreviousActivationProcess() {
		// The second argument is the negation of checkIfSimWasSwitched, which equals the
		// SIM-switch preference itself.
		Utility.removeAccount(mActivity, !checkIfSimWasSwitched());
		// Marking the welcome as shown makes the later enablement and account-status handlers
		// treat the welcome screen as already passed.
		Preferences.getPreferences(mActivity).setWelcomeMessageShown(true);
		AccountManager.getInstance(mActivity)
				.resetActivationProcess();
	}

	/*
	 * Request Session Instance Token from TMOID.
	 */
	public void requestAccessToken() {
		// In debug builds a mock token is saved before the conditions are checked, even when the
		// request itself is then skipped.
		mockSitToken();

		// Check some conditions before request token.
		if (!requestTokenConditionsMet()) {
			setState(STATE_INIT);
			onAccountSetupInit();
			return;
		}
		// checkIfSimWasSwitched is true when the SIM-switch preference is false. Only in that case
		// is the SIM serial read and stored before the request.
		if (checkIfSimWasSwitched()) {
			checkSimAndRequestToken();
		} else {
			doRequestAccessToken();
		}
	}

	/*
	 * Returns true unless the SIM switch flag is set in preferences.
	 */
	private boolean checkIfSimWasSwitched() {
		// Returns the negation of the isSimSwitch preference.
		return !Preferences.getPreferences(mActivity).isSimSwitch();
	}

	/*
	 * Reads and stores the current SIM serial number, then requests Session
	 * Instance Token.
	 */
	private void checkSimAndRequestToken() {
		// The serial is read asynchronously and the token request starts only from onResult. On an
		// exception the flow stops with no request, dialog or progress change.
		Utility.getSimSerialNumber(mActivity, new ResultListener<String>() {
			@Override
			public void onResult(String result) {
				Preferences.getPreferences(mActivity)
						.setSimSerialNumber(result);
				// Stores a fixed constant as the previous MSISDN-check serial, next to the current
				// serial just saved.
				Preferences.getPreferences(mActivity)
						.setPrevMsisdnCheckSimSerialNumber(
								"ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA");

				doRequestAccessToken();
			}

			@Override
			public void onException(Exception e) {
			}
		});
	}

	/*
	 * Requests Session Instance Token.
	 */
	private void doRequestAccessToken() {
		VVMLog.v("VVM_SmsController", "Request for SIT token.");

		// A new BrandInfo and SITController are built for each request, and the brand's GID-check
		// setting is passed in.
		BrandInfo brandInfo = new BrandInfo("gardeza",
				BrandFeatures.getInstance().isGIDCheckEnabled());
		SITController sitController = new SITController(mActivity, brandInfo);
		sitController.requestSessionInstanceToken(mActivity,
				new SITController.Listener() {
					@Override
					public void onSuccess(final String token) {
						// Success is moved onto the activity's UI thread before activation starts.
						// The error callbacks call handleSitError on whatever thread delivers
						// them.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startActivationOnSit(token);
							}
						});
					}

					@Override
					public void onConnectionError(final String message) {
						VVMLog.d("VVM_MOCK", "doRequestAccessToken onConnectionError, publishing " + EventType.SIT_CONNECTION_ERROR.name());
						EventType.SIT_CONNECTION_ERROR.publish(mActivity.getApplicationContext());
						handleSitError(message);
					}

					@Override
					public void onError(final String message) {
						VVMLog.d("VVM_MOCK", "doRequestAccessToken onError, publishing " + EventType.SIT_ERROR.name());
						EventType.SIT_ERROR.publish(mActivity.getApplicationContext());
						handleSitError(message);
					}

					@Override
					public void onMsisdn(String msisdn) {
						saveMsisdn(msisdn);
					}
				});
	}

	/*
	 * Starts activation on NMS if user obtained Session Instance Token from
	 * TMOID.
	 */
	private void startActivationOnSit(String token) {
		// Clears the stored token error and runs regular activation. The token passed in is not
		// read here.
		Preferences.getPreferences(mActivity).setLastSitTokenError(null);
		VVMLog.d("VVM", "Session Instance Token received");
		onAccountSetupInit();
	}

	/*
	 * Handles an error during requesting access token.
	 */
	private void handleSitError(String message) {
		// Stores "Unknown" as the last token error and a TMOID SIT error name with the server type
		// for its error group. With fallback active, the step returns to STATE_INIT and plain
		// activation starts with no dialog. Otherwise the SIT error dialog shows, the MVVM-ready
		// flag is cleared, and the step stays STATE_SIT so the next tap retries the token.
		VVMLog.d("VVM_SmsController",
				"An error occurred during requesting access token: " + message);
		ExternalLogger.logEvent("SIT token retrieve failure, falling back to Xura");
		Preferences.getPreferences(mActivity).setLastSitTokenError(
				"Unknown");

		// use hardcoded TMOID error, as this call will only be executed for SIT issues reasons
		Preferences.getPreferences(mActivity).setLatestActivationErrorName(
				VVM.ErrorMessages.TMOID_SIT_ERROR, HexErrorCodeGenerator.getServerTypeForErrorGroup(mActivity.getApplicationContext()));

		if (VMASFallbackFlowController.getInstance(mActivity)
				.isFallbackFlowType()) {
			VVMLog.d("VVM_SmsController", "handleSitError, Fallback flow enabled, set STATE_INIT");
			setState(STATE_INIT);
			MailService.actionActivateVVM(mActivity);
		} else {
			VVMLog.d("VVM_SmsController", "handleSitError, Fallback flow disabled, set STATE_SIT");
			mHandler.sendDialogMessage(R.string.vvm_dialog_title,
					mActivity.getString(R.string.activation_message_sit_error));
			Preferences.getPreferences(mActivity).clearMVVMReadyFlag();
			setState(STATE_SIT);
		}
	}

	/**
	 * Saves the MSISDN number received from TMOID.
	 *
	 * @param msisdn MSISDN number
	 */
	private void saveMsisdn(String msisdn) {
		// A number is ignored while the SIM-switch flag is set. Otherwise it is normalized and
		// stored both as the server MSISDN and as the current MSISDN.
		if (Preferences.getPreferences(mActivity).isSimSwitch()) {
			return;
		}

		VVMLog.d("VVM_SmsController",
				"Received MSISDN number from TMOID: " + msisdn);
		msisdn = Utility.normalizeMsisdn(msisdn);
		Preferences.getPreferences(mActivity).setMsisdnFromServer(msisdn);
		Preferences.getPreferences(mActivity).setMsisdn(msisdn);
	}

	/**
	 * In debug builds, loads a mock Session Instance Token for the configured
	 * MSISDN and saves it.
	 */
	private void mockSitToken() {
		// Returns without saving anything when this is not a debug build, when the configured
		// MSISDN is empty, or when no token loads for it. A loaded token is saved with a fixed
		// expiry string.
		if (!VVM.isDebugBuild()) {
			return;
		}
		String msisdn = MockData.getInstance().getUserConfig().getMsisdn();
		if (TextUtils.isEmpty(msisdn)) {
			return;
		}
		SITLoader sitLoader = new SITLoader(mActivity, MockData.getInstance()
				.getSesConfig());
		String token = sitLoader.load(msisdn);
		if (TextUtils.isEmpty(token)) {
			return;
		}
		BrandInfo brandInfo = new BrandInfo("gardeza", BrandFeatures
				.getInstance().isGIDCheckEnabled());
		SessionInstanceToken sit = new SessionInstanceToken(token,
				"2099-12-31T06:45:30Z");
		SITController sitController = new SITController(mActivity, brandInfo);
		sitController.saveSessionInstanceToken(sit);
	}

	/*
	 * Returns true if requirements are met and Session Instance Token can be
	 * requested.
	 */
	private boolean requestTokenConditionsMet() {
		// Returns false when NMS is disabled, or when the GID check fails, which also queues a
		// dialog. Otherwise it returns true if an MSISDN check is pending or no activated account
		// exists.
		boolean shouldRequest = BrandFeatures.getInstance().isNMSEnabled();
		if (!shouldRequest) {
			return false;
		}
		boolean isGidNotAvailableOrInWhitelist = Utility
				.isGidNotAvailableOrInWhitelist(mActivity,
						"WelcomeActivity: request SIT token");
		if (!isGidNotAvailableOrInWhitelist) {
			VVMLog.d("VVM", "WelcomeActivity: Unable to request SIT token, GID not in Whitelist");
			mHandler.sendDialogMessage(R.string.vvm_dialog_title,
					mActivity.getString(R.string.activation_message_gid_not_in_whitelist));
			return false;
		}
		boolean isMsisdnCheckNeeded = Preferences
				.getPreferences(mActivity).isMsisdnCheckNeeded();
		return isMsisdnCheckNeeded || !Account.isAccountExistsAndActivated(mActivity);
	}

	/*
	 * Receiver to handle PERFORM_ACTIVATION_ACTION action.
	 */
	private PerformActivationBroadcast performActivationBroadcast;
	/**
	 * Held in performActivationBroadcast so it can be unregistered; the field stays null until
	 * registerPerformActivationReceiver runs.
	 */
	public class PerformActivationBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent is not inspected: any delivery of the action runs performActivation with
			// whichever activity is attached then.
			performActivation();
		}
	}
}
