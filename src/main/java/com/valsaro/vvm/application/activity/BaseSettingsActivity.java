/*
 * Hosts the visual voicemail settings screen and drives turning the service on or off from it. A
 * click on the enable preference passes connectivity, SIM and compatibility checks, asks for
 * confirmation, starts the matching operation on NetworkOperationUIHandler and asks MailService to
 * do the work. Local broadcasts report the outcome through AccountStatusBroadcastReceiver. While
 * an operation runs, the status intent is held back until push registration finishes, and the
 * result dialog text is kept in resultDialogMessage when the activity is paused. Most receivers
 * follow onResume/onPause, while the sync, SIM swap and registration status receivers live from
 * onCreate to onDestroy.
 */
package com.valsaro.vvm.application.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;
import android.support.v7.preference.Preference.OnPreferenceClickListener;
import android.support.v7.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMContextWrapper;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;
import com.valsaro.vvm.application.VVMSession;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.activity.dialogs.ProgressDialog;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialog;
import com.valsaro.vvm.application.activity.dialogs.suzysheep.SuzySheepDialogFactory;
import com.valsaro.vvm.application.activity.setup.PVMUpgradeActivity;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.calleryd.CallerYd;
import com.valsaro.vvm.application.connectivity.Connectivity;
import com.valsaro.vvm.application.fragment.BaseSettingsFragment;
import com.valsaro.vvm.application.gcm.PushNotificationController;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.preferences.DisabledHexCodeHandler;
import com.valsaro.vvm.application.preferences.HexCodeReceiver;
import com.valsaro.vvm.application.receivers.IamConnectionErrorReceiver;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.utils.GidUtility;

/**
 * Implements the fragment listener so the preferences can be looked up and wired in
 * onFragmentCreated once the fragment's screen exists.
 */
public class BaseSettingsActivity
		extends ActionBarPreferenceActivity
		implements BaseSettingsFragment.BaseSettingsFragmentListener
{
	/**
	 * Tracks at most one enable, disable or transcript-by-SMS operation at a time in
	 * mCurrentNetworkOpType, together with its progress dialog and timeout. It is created in
	 * onCreate with the no-argument Handler constructor, so its messages run on the thread that
	 * created the activity.
	 */
	public class NetworkOperationUIHandler extends Handler
	{
		/**
		 * Only message this handler processes; its delayed arrival changes the progress text but
		 * leaves the operation running.
		 */
		public static final int MSG_TIMEOUT = 1;
		private static final int NETWORK_OP_TYPE_ENABLE_VVM = 1;
		private static final int NETWORK_OP_TYPE_DISABLE_VVM = 2;
		private static final int NETWORK_OP_TYPE_SEND_TRANSCRIPT_AS_SMS = 3;
		/**
		 * Zero means idle; every start method refuses to begin while the field holds anything
		 * else.
		 */
		private static final int NETWORK_OP_TYPE_UNKNOWN = 0;
		private ProgressDialog mProgressDialog;
		private int mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;

		/**
		 * Used by the account status receiver to decide whether an activation or deactivation
		 * intent must wait for push registration; a transcript-by-SMS operation does not count.
		 */
		public boolean isActivatingOrDeactivating()
		{
			return mCurrentNetworkOpType == NETWORK_OP_TYPE_DISABLE_VVM ||
					mCurrentNetworkOpType == NETWORK_OP_TYPE_ENABLE_VVM;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_TIMEOUT:
					VVMLog.d(TAG,
							"handleMessage: MSG_TIMEOUT received, setting mProgressDialog message to '" +
									getString(R.string.ui_timeout_progress_message) + "'");
					mProgressDialog.setMessage(getString(R.string.ui_timeout_progress_message));
					break;
			}
		}

		public boolean isANetworkOperationRunning()
		{
			return mCurrentNetworkOpType != NETWORK_OP_TYPE_UNKNOWN;
		}

		/**
		 * The order matters: the dialog is shown and the type is set before MailService is called,
		 * so a status broadcast that arrives quickly already finds the operation registered.
		 */
		public void enableVVMStarted()
		{
			VVMLog.d(TAG, "enableVVMStarted");
			if (mCurrentNetworkOpType != NETWORK_OP_TYPE_UNKNOWN)
			{
				// There's another operation running, ignore this action for
				// now.
				return;
			}

			showProgressDialog(BaseSettingsActivity.this.getText(R.string.suzy_sheep_title_SED2_1));
			mCurrentNetworkOpType = NETWORK_OP_TYPE_ENABLE_VVM;
			sendTimeoutMessage();
		}

		public void disableVVMStarted()
		{
			VVMLog.d(TAG, "disableVVMStarted");
			if (mCurrentNetworkOpType != NETWORK_OP_TYPE_UNKNOWN)
			{
				// There's another operation running, ignore this action for
				// now.
				return;
			}

			showProgressDialog(getTextValue(R.string.suzy_sheep_title_SED1_1));
			mCurrentNetworkOpType = NETWORK_OP_TYPE_DISABLE_VVM;
			sendTimeoutMessage();
		}

		public void sendTranscriptAsSmsStarted()
		{
			VVMLog.d(TAG, "sendTranscriptAsSmsStarted");
			if (mCurrentNetworkOpType != NETWORK_OP_TYPE_UNKNOWN)
			{
				// There's another operation running, ignore this action for
				// now.
				return;
			}

			showProgressDialog(getTextValue(R.string.sending_request));
			mCurrentNetworkOpType = NETWORK_OP_TYPE_SEND_TRANSCRIPT_AS_SMS;
			sendTimeoutMessage();
		}

		/**
		 * Called for every activation status update, even when no enable is pending. The mobile
		 * connection is released before the type check, so it is released in that case too. Only a
		 * pending enable resets the state, dismisses the progress dialog and reports the result.
		 */
		private void onEnableVVMCompleted(boolean success)
		{
			VVMLog.d(TAG,
					"onEnableVVMCompleted: " + success + " current operation: " + mCurrentNetworkOpType);

			releaseMobileConnection();

			if (mCurrentNetworkOpType != NETWORK_OP_TYPE_ENABLE_VVM)
			{
				return;
			}

			// The type is reset before unregisterAccountStatusReceiver runs because that method
			// keeps the receiver while an operation is running.
			mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
			cancelTimeoutMessages();
			dismissProgressDialog();
			unregisterAccountStatusReceiver();
			if (success)
			{
				// When the activity is paused, the text is parked in resultDialogMessage and
				// onResume shows it later through showResult.
				if (!mIsActivityRunning)
				{
					VVMLog.d(TAG, "onEnableVVMCompleted: session ended, storing message in resultDialogMessage");
					resultDialogMessage = getString(R.string.suzy_sheep_text_SED2_2);
				}
				else
				{
					showResult(R.string.suzy_sheep_text_SED2_2);
				}

				// Sync the inbox
				MailService.actionSyncInbox(BaseSettingsActivity.this, null);
			}
			else
			{
				// The failure text is the one stored in Preferences by the activation flow, not a
				// value carried on the broadcast.
				String message = Preferences.getPreferences(BaseSettingsActivity.this)
					.getLatestActivationDialogErrorMessage();
				if (!mIsActivityRunning)
				{
					VVMLog.d(TAG, "onEnableVVMCompleted: session ended, storing message in resultDialogMessage");
					resultDialogMessage = message;
				}
				else
				{
					showResult(message);
				}
				VVMLog.d("VVM_Analytics", "MailService.java: reportEvent Enable VVM failed");
				ExternalLogger.logEvent("Enable VVM failed");
			}

		}

		/**
		 * Handles the same completion steps as onEnableVVMCompleted for a pending disable. On
		 * success it records DISABLED_FROM_SETTINGS through DisabledHexCodeHandler. On failure it
		 * shows the message from the broadcast, or the generic disable_vvm_failed text when that
		 * message is null.
		 */
		public void onDisableVVMCompleted(boolean success, String message)
		{
			VVMLog.d(TAG,
					"onDisableVVMCompleted: " + success + " current operation: " + mCurrentNetworkOpType);

			releaseMobileConnection();

			if (mCurrentNetworkOpType != NETWORK_OP_TYPE_DISABLE_VVM)
			{
				return;
			}

			mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
			cancelTimeoutMessages();
			dismissProgressDialog();
			unregisterAccountStatusReceiver();
			if (success)
			{
				if (!mIsActivityRunning)
				{
					VVMLog.d(TAG, "onDisableVVMCompleted: session ended, storing message in resultDialogMessage");
					resultDialogMessage = getTextValue(R.string.suzy_sheep_text_SED1_2).toString();
				}
				else
				{
					showResult(R.string.suzy_sheep_text_SED1_2);
				}
				DisabledHexCodeHandler.setDisabledCode(getApplicationContext(),
						VVM.ErrorMessages.DISABLED_FROM_SETTINGS);
			}
			else
			{
				if (message != null)
				{
					if (!mIsActivityRunning)
					{
						VVMLog.d(TAG, "onDisableVVMCompleted: session ended, storing message in resultDialogMessage");
						resultDialogMessage = message;
					}
				else
					{
						showResult(message);
					}
				}
				else
				{
					if (!mIsActivityRunning)
					{
						resultDialogMessage = getTextValue(R.string.disable_vvm_failed).toString();
					}
					else
					{
						showResult(R.string.disable_vvm_failed);
					}
				}

				VVMLog.d("VVM_Analytics", "MailService.java: reportEvent Disable VVM failed");
				ExternalLogger.logEvent("Disable VVM failed");
			}
		}

		/**
		 * Unlike the other completion methods it leaves the mobile connection alone and always
		 * dismisses the progress dialog, without waiting for push registration.
		 */
		private void onSendTranscriptAsSmsCompleted(boolean success)
		{
			VVMLog.d(TAG,
					"onSendTranscriptAsSmsCompleted: " + success + " current operation: " +
							mCurrentNetworkOpType);

			if (mCurrentNetworkOpType != NETWORK_OP_TYPE_SEND_TRANSCRIPT_AS_SMS)
			{
				return;
			}

			mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
			cancelTimeoutMessages();
			dismissProgressDialog(true);
			unregisterAccountStatusReceiver();
			if (!success)
			{
				// When the session has already ended, an activation notification is posted as well
				// as the dialog or parked message, with the first flag false on failure and true
				// on success.
				if(VVMSession.isSessionEnded())
				{
					VVMNotification.displayActivationNotification(getApplicationContext(), false, true);
				}
				if (!mIsActivityRunning)
				{
					resultDialogMessage = getString(R.string.request_failed);
				}
				else
				{
					showResult(R.string.request_failed);
				}
				VVMLog.d("VVM_Analytics",
						"MailService.java: reportEvent Request SMS transcripts failed");
				ExternalLogger.logEvent("Request SMS transcripts failed");
			}
			else if(VVMSession.isSessionEnded())
			{
				VVMNotification.displayActivationNotification(getApplicationContext(), true, true);
			}
		}

		/**
		 * Any older timeout is removed first, so only one is ever queued; 90000 ms means the
		 * progress text changes after 90 seconds.
		 */
		protected void sendTimeoutMessage()
		{
			cancelTimeoutMessages();
			Message msg = Message.obtain();
			msg.what = MSG_TIMEOUT;
			sendMessageDelayed(msg, 90000L);
		}

		public void cancelTimeoutMessages()
		{
			removeMessages(MSG_TIMEOUT);
		}

		/**
		 * A dialog that is still showing is dismissed before the new one replaces it, so the
		 * handler never holds two.
		 */
		protected void showProgressDialog(CharSequence msg)
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}

			mProgressDialog = new ProgressDialog();
			mProgressDialog.setMessage(msg.toString());
			mProgressDialog.show(getSupportFragmentManager(), mProgressDialog.getTag());
		}

		/**
		 * Reads the activity's gcmRegistrationFinished, so during an enable or disable the
		 * progress dialog stays on screen until registerGCM or unregisterGCM finds nothing to wait
		 * for, or the registration status broadcast sets the flag.
		 */
		public void dismissProgressDialog()
		{
			dismissProgressDialog(gcmRegistrationFinished);
		}

		/**
		 * When the flag is false the dialog and its reference are both kept, so a later call can
		 * still dismiss it.
		 */
		public void dismissProgressDialog(boolean gcmRegistrationFinished)
		{
			if (mProgressDialog != null && gcmRegistrationFinished)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		/**
		 * Ends any operation without reporting a result: it drops pending timeouts, always
		 * dismisses the dialog and returns to idle; onDestroy relies on this before unregistering
		 * the account status receiver.
		 */
		public void clean()
		{
			cancelTimeoutMessages();
			dismissProgressDialog(true);
			mCurrentNetworkOpType = NETWORK_OP_TYPE_UNKNOWN;
		}

		protected CharSequence getTextValue(int resId)
		{
			return BaseSettingsActivity.this.getText(resId);
		}
	}

	/**
	 * Receives the activation, deactivation, SOC and subscription broadcasts sent through
	 * LocalBroadcastManager, and hands each one on unless it has to wait for push registration.
	 */
	public class AccountStatusBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null || intent.getAction() == null)
			{
				return;
			}

			// A false result means the intent was stored in accountStatusIntent and is handled
			// later by the registration status receiver.
			if (handleGcmStateAndStoreIntentDirtyHack(intent))
			{
				processAccountStatusIntent(intent);
			}
		}
	}

	private static final String TAG = "BaseSettingsActivity";

	private static final String VVM_ENABLED_KEY = "VVM_ENABLED";
	
	private static final String ECI_ENABLED_KEY = "ECI_ENABLED";

	@Deprecated
	private static final String PVM_SUBSCRIBE_KEY = "PVM_SUBSCRIBE";

	@Deprecated
	private static final String PVM_UNSUBSCRIBE_FROM_TRIAL_KEY = "PVM_UNSUBSCRIBE_FROM_TRIAL";

	@Deprecated
	private static final String PVM_SUBSCRIBE_FROM_TRIAL_KEY = "PVM_SUBSCRIBE_FROM_TRIAL";

	@Deprecated
	private static final String TRANSCRIPT_AS_EMAIL_KEY = "VVM_TRANSCRIPTION_AS_EMAIL";

	@Deprecated
	private static final String TRANSCRIPT_AS_SMS_KEY = "VVM_TRANSCRIPTION_AS_SMS";

	private static final String VVM_TRANSCRIPTIONS_SETTINGS_KEY = "VVM_VOICEMAIL_TRANSCRIPTION";
	
	private static final String ACCOUNT_SETTINGS_KEY = "ACCOUNT_SETTINGS";

	@Deprecated
	private static final String VOICEMAIL_CATEGORY_KEY = "CATEGORY_VOICEMAIL";

	@Deprecated
	private static final String VM2T_FREE_TRIAL_STATUS = "VM2T_FREE_TRIAL_STATUS";

	private static final String FONT_COLOR_BEGIN_TAG = "<font color=\"#%s\">";

	private static final String FONT_COLOR_END_TAG = "</font>";

	private static final String ABOUT_KEY = "VVM_ABOUT";

	private static final String CHANGE_LANGUAGE_KEY = "VVM_LANGUAGE";

	private static final int MAX_EMAIL_DISPLAY_LENGTH = 50;

	/**
	 * Dialog ids
	 */
	private static final int DIALOG_ROAMING_INFO = 1;
	/**
	 * Ids passed to onCreateDialog, which maps each one to a message resource.
	 */
	private static final int DIALOG_DIGITs_COS_VVMon_CHANGE_NOT_POSSIBLE = 2;
	private static final int DIALOG_MOBILE_NETWORK_DISABLED_CHANGE_NOT_POSSIBLE = 3;

	/**
	 * Created in onCreate; methods that call it without a null check assume onCreate has already
	 * run.
	 */
	private NetworkOperationUIHandler mHandler;

	private Preference mEnableVVMPref;

    @Deprecated
	private CheckBoxPreference mSubscribe;

	/**
	 * Holds the connection acquired in the enable click handler, so the completion methods and
	 * onDestroy can release the same object.
	 */
	private Connectivity mConnectivity;

	/**
	 * Last result dialog shown by showResult; onPause copies its text into resultDialogMessage, so
	 * a result the user has not yet seen is shown again on resume.
	 */
	private SuzySheepDialog mEnableVVMAlertDialog = null;

	private SuzySheepDialog aboutDialog;

    @Deprecated
	private FreeTrialPreference mSubscribeWhileInTrialScreen;

    @Deprecated
	private FreeTrialPreference mUnsubscribeWhileInTrialScreen;

    @Deprecated
	private FreeTrialPreference mFreeTrialStatusScreen;

	private PreferenceScreen mChangeLanguageScreen;

	private Preference mAboutScreen;

	/**
	 * Result text that is waiting to be shown. It is written while the activity is paused, shown
	 * and cleared by showResult, and cleared by refreshPreferences when it is an error but
	 * Preferences no longer reports one.
	 */
	private String resultDialogMessage = null;

	/**
	 * Set in onPause when the about dialog was visible, so onResume rebuilds it; the dialog's
	 * button clears it.
	 */
	private boolean restoreAboutDialog = false;

	private String errorData;

	/**
	 * True only between onResume and onPause; the completion methods check it to decide between
	 * showing a dialog now and parking its text.
	 */
	protected boolean mIsActivityRunning;

	private PushNotificationController pushNotificationController;

	private AccountStatusBroadcastReceiver mAccountStatusReceiver = null;

	private BroadcastReceiver gcmRegistrationReceiver;

	private BroadcastReceiver vvmServiceProfileRetryReceiver;

	private IamConnectionErrorReceiver iamConnectionErrorReceiver;

	private BroadcastReceiver vvmEnableVVMResponseCodeReceiver;

	private BroadcastReceiver gcmRegistrationStatusReveiver;
	/**
	 * False while a push registration change started by registerGCM or unregisterGCM is still
	 * pending; while false, the no-argument dismissProgressDialog leaves the progress dialog up.
	 */
	private boolean gcmRegistrationFinished;
	/**
	 * Status intent deferred by handleGcmStateAndStoreIntentDirtyHack, processed again when the
	 * registration finished broadcast arrives; it may be null if no intent has been stored yet.
	 */
	private Intent accountStatusIntent;

	/**
	 * Created with the activity; every findPreference and removePreference call in this class goes
	 * through its preference screen.
	 */
	private final BaseSettingsFragment settingsFragment = new BaseSettingsFragment();

	private BroadcastReceiver mUserStatusReceiver;

	private BroadcastReceiver mSyncReceiver;

	protected SimSwapBroadcastReceiver mSimSwapReceiver;

	private HexCodeReceiver hexCodeReceiver;

	/**
	 * The single button runs refreshPreferences, so the enable preference gets its state and title
	 * back from the actual account state after the dialog.
	 */
	private void showIncompabilityDialog(int messageElementId)
	{
		final BaseSettingsActivity settingsActivity = this;
		new ConfirmationDialogBuilder(this)
			.setMessage(getText(messageElementId))
			.setPrimaryButtonClickListener(settingsActivity::refreshPreferences)
			.setShowSecondaryButton(false)
			.create().show();
	}

	private void onSimSwap()
	{
		finish();
	}

	/**
	 * Wraps the base context with the language saved in Preferences before anything else uses it,
	 * so resources and strings resolve in that language.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(VVMContextWrapper.wrap(base,
				Preferences.getPreferences(base).getCurrentVVMLanguage()));
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		VVMLog.d(TAG, "onCreate");

		setTitle(R.string.settings_title);

		final FragmentManager fragmentManager = getSupportFragmentManager();
	    final FragmentTransaction transation = fragmentManager.beginTransaction();
	    // Replacing the content view with the fragment is what eventually leads to
	    // onFragmentCreated, where all preference wiring happens.
	    transation.replace(android.R.id.content, settingsFragment).commit();



		mHandler = new NetworkOperationUIHandler();
		pushNotificationController = new PushNotificationController(this);

		setupGcmRegistrationReceiver();
		setupGcmRegistrationStatusReceiver();

		// Registers this activity as the fragment's listener; until that callback runs,
		// mEnableVVMPref and the other preference fields are null.
		settingsFragment.setListener(this);


		// One-shot receiver: after the first successful inbox sync it refreshes the screen and
		// unregisters itself; a sync that reports failure leaves it registered.
		mSyncReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				boolean success = intent.getBooleanExtra(
						"com.valsaro.vvm.intent.extra.SUCCESSFUL", false);
				if (success)
				{
					refreshPreferences();
					unregisterSyncReceiver();
				}
			}
		};

		// These two receivers and the registration status receiver are registered here rather than
		// in onResume, so they stay active while the activity is paused and are only removed in
		// onDestroy.
		mSimSwapReceiver = new SimSwapBroadcastReceiver();
		registerReceiver(mSyncReceiver, new IntentFilter(
				"com.valsaro.vvm.intent.action.SYNC_INBOX_STATUS"));
		registerReceiver(mSimSwapReceiver, new IntentFilter(
				"com.valsaro.vvm.intent.action.SIM_SWAP"));

		registerReceiver(gcmRegistrationStatusReveiver,
				new IntentFilter("RegistrationFinishedBroadcast"));

		CallerYd.getInstance(this).handleOverlayPermissionChanges();
	}

	@Override
	public void onFragmentCreated() {

		final Preferences preferences = Preferences.getPreferences(getApplicationContext());
		// Enable/Disable VVM
		mEnableVVMPref = findPreference(VVM_ENABLED_KEY);
		// Runs a fixed chain of checks before starting an enable or disable. Every early exit
		// re-enables the preference and returns false, and only a passed chain opens a
		// confirmation dialog.
		mEnableVVMPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(final Preference preference)
			{
				// Disabled at once so that repeated taps cannot start a second check chain while
				// this one is running.
				preference.setEnabled(false);
				// Captured before the checks and compared with isVVMEnabled further down, to spot
				// a state change while the checks ran.
				boolean isVVMEnabled = preferences.isVisualVoicemailEnabled();

				// verify internet connectivity
				mConnectivity = Connectivity
						.getDefaultInternetConnectivity(getApplicationContext());
				// First check: with no internet connectivity at all, the change is refused with
				// the mobile-network dialog.
				if (mConnectivity.isReadyToSync() == false)
				{
					Log.d(TAG,
							"Airplane mode on, not allowing to change the VVMOn setting, showing dialog instead");
					onCreateDialog(DIALOG_MOBILE_NETWORK_DISABLED_CHANGE_NOT_POSSIBLE).show();
					preference.setEnabled(true);
					return false;
				}
				else
				{
					// If airplane mode is off, then verify connectivity at Mobile,
					// if not connectivity, then don't allow change in VVMOn setting
					mConnectivity = Connectivity
							.createMobileConnectivity(getApplicationContext());
					Uri destination = Uri.parse("https://eas3.msg.carrier.example/generic_devices");
					if (!mConnectivity
							.acquireMobileConnection(destination))
					{
						Log.d(TAG,
								"Failure to acquire mobile connection, not allowing to change the VVMOn setting, showing dialog instead");
						onCreateDialog(DIALOG_MOBILE_NETWORK_DISABLED_CHANGE_NOT_POSSIBLE).show();
						preference.setEnabled((true));
						return false;
					}

					// If on DIGITs COS, then don't allow VVMOn to be changed
					if (Utility.isDIGITsCOS(preferences.getCOSValue()) == true)
					{
						VVMLog.d(TAG,
								"isDIGITsCOS == true, not allowing to change the VVMOn setting, showing dialog instead.");
						onCreateDialog(DIALOG_DIGITs_COS_VVMon_CHANGE_NOT_POSSIBLE).show();
						preference.setEnabled(true);
						return false;
					}
				}

				// If the stored enabled state no longer matches the value read at the start, the
				// click is dropped and only the desired state is updated.
				if (preferences.isVVMEnabled() != isVVMEnabled)
				{
					VVMLog.d(TAG,
							"Preference change ignored! There is might be another operation in progress.");
					preferences.setShouldVisualVoicemailEnabled(!isVVMEnabled);
					preference.setEnabled(true);
					return false;
				}

				// Without a ready SIM the error name is recorded in Preferences and shown to the
				// user, and the service is not contacted.
				if (preferences.isSimStateReady() == false)
				{
					showResult(getString(R.string.activation_message_sms_no_service));
					preferences.setLatestActivationErrorName(VVM.ErrorMessages.SMS_NO_SERVICE, "Generic");
					refreshPreferences();
					preference.setEnabled(true);
					return false;
				}

				// For brands that show SIM errors, a GID that is available on the device but not
				// whitelisted blocks the change first; otherwise incompatible package names block
				// it. Both paths record an error name and open the incompatibility dialog.
				if (BrandFeatures.getInstance().showSimError()) {
					final BrandInfo brandInfo = new BrandInfo(
							"gardeza",
							BrandFeatures.getInstance().isGIDCheckEnabled());

					final Context context = getApplicationContext();
					final String currentGID = GidUtility.getCurrentGID(context, brandInfo);
					if (!GidUtility.isNotAvailableForDevice(currentGID, brandInfo) &&
							!GidUtility.isInWhitelist(currentGID)) {
						if (VVM.isDebugBuild() && brandInfo.isGIDCheckEnabled()) {
							VVMLog.d("VVM", "BaseSettingsActivity: disabling VVM not allowed, GID not in Whitelist");
						}
						preferences.setLatestActivationErrorName(
								VVM.ErrorMessages.PROCESS_GID_NOT_IN_WHITELIST, "Generic");
						showIncompabilityDialog(R.string.activation_message_gid_not_in_whitelist);
						preference.setEnabled(true);
						return false;
					} else if (!Utility.isPackageNamesCompatible(getApplicationContext())) {
						preferences.setLatestActivationErrorName(
								VVM.ErrorMessages.PROCESS_PACKAGENAMES_INCOMPATIBLE, "Generic");
						showIncompabilityDialog(R.string.activation_message_visual_voicemail_is_not_compatible);
						preference.setEnabled(true);
						return false;
					}
				}

				// The value captured at the start of the click picks the direction: off leads to
				// the enable dialog, on leads to the disable dialog.
				if(!isVVMEnabled){
					enableVisualVoicemail(preference);
				}else {
					disableVisualVoicemail(preference);
				}
				return true;
			}

		});

		setECIToggle();

		setAccountSettingsActions();

		setTranscriptionsSettingsActions();

	    // The tip is looked for on every global layout pass until displaySettingsTip finds its row
	    // and removes this listener.
	    if (preferences.shouldShowSettingsTip() && getListView() != null)
		{
			final ListView listView = getListView();
			ViewTreeObserver vto = listView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{

				@Override
				public void onGlobalLayout()
				{
					// Seven is the row the list is scrolled towards when it is not yet visible.
					findSettingsTipTarget(listView, 7, this);
				}
			});
		}

		// Unsubscribe while in trial
		mUnsubscribeWhileInTrialScreen = (FreeTrialPreference) findPreference(PVM_UNSUBSCRIBE_FROM_TRIAL_KEY);
		// These trial preferences are optional in the layout, so each is wired only when present;
		// refreshPreferences later adds or removes them.
		if (mUnsubscribeWhileInTrialScreen != null)
		{
			Intent newIntent = new Intent(this, PVMUpgradeActivity.class);
			newIntent.putExtra("logFromSettingsEvent", true);
			mUnsubscribeWhileInTrialScreen.setIntent(newIntent);
		}

		// Free trial status
		mFreeTrialStatusScreen = (FreeTrialPreference) findPreference(VM2T_FREE_TRIAL_STATUS);

		// Subscribe while in trial
		mSubscribeWhileInTrialScreen = (FreeTrialPreference) findPreference(PVM_SUBSCRIBE_FROM_TRIAL_KEY);
		if (mSubscribeWhileInTrialScreen != null)
		{
			Intent newIntent = new Intent(this, PVMUpgradeActivity.class);
			newIntent.putExtra("com.valsaro.vvm.intent.extra.UPGRADE", true).putExtra("logFromSettingsEvent",
					true);
			mSubscribeWhileInTrialScreen.setIntent(newIntent);
		}

		// Any user status or trial change simply rebuilds the screen state; it is registered in
		// registerReceivers.
		mUserStatusReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				refreshPreferences();
			}
		};

		vvmServiceProfileRetryReceiver = Utility.createVvmServiceProfileRetryReceiver(this);

		vvmEnableVVMResponseCodeReceiver = Utility.createVvmServiceProfileResponseCodeReceiver(this);

		// Unlike the optional preferences, the language and about entries are used without null
		// checks, so the layout has to define both keys.
		mChangeLanguageScreen = (PreferenceScreen) findPreference(CHANGE_LANGUAGE_KEY);
		Intent newIntent = new Intent(this, ChangeLanguageActivity.class);
		mChangeLanguageScreen.setIntent(newIntent);

		mAboutScreen = findPreference(ABOUT_KEY);
		mAboutScreen.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				showAboutDialog();
				return false;
			}

		});

        // Subscribe
        mSubscribe = (CheckBoxPreference) findPreference(PVM_SUBSCRIBE_KEY);
		// The checkbox is wired only when subscriptions are enabled or the user already has a
		// subscription.
		if (mSubscribe != null && (VVM.VM2T_SUBSCRIPTION_ENABLED || preferences.isPVMSubscribed()))
		{
			mSubscribe.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					Intent newIntent = new Intent(BaseSettingsActivity.this, PVMUpgradeActivity.class);
					newIntent.putExtra("com.valsaro.vvm.intent.extra.UPGRADE", (Boolean) newValue);
					newIntent.putExtra("logFromSettingsEvent", true);
					BaseSettingsActivity.this.startActivity(newIntent);
					// Returning false keeps the checkbox unchanged, while PVMUpgradeActivity
					// receives the requested value in the UPGRADE extra.
					return false; // don't update preference state,
					              // PVMUpgradeActivity do this
				}
			});
		}
	}

	/**
	 * Removes the entry when CallerYd is disabled; otherwise a tap opens ECISettingActivity.
	 */
	private void setECIToggle() {
		Preference eciEnabledPreference = findPreference(ECI_ENABLED_KEY);
		if (!CallerYDVisbilityController.isCallerYdEnabled()) {
			removePreference(eciEnabledPreference);
		} else {
			eciEnabledPreference.setIntent(new Intent(this, ECISettingActivity.class));
		}
	}

	private void setAccountSettingsActions() {
		final Preference accountSettingsPreference = findPreference(ACCOUNT_SETTINGS_KEY);
		if (accountSettingsPreference != null) {
			accountSettingsPreference.setIntent(new Intent(this, AccountSettingsActivity.class));
		}
	}

	/**
	 * Hidden unless subscriptions are enabled or the user is a premium paid user.
	 */
	private void setTranscriptionsSettingsActions() {
		final Preference transcriptionsSettingsPreference = findPreference(VVM_TRANSCRIPTIONS_SETTINGS_KEY);
		if (transcriptionsSettingsPreference != null) {
			if (!VVM.VM2T_SUBSCRIPTION_ENABLED && !Preferences.getPreferences(this).isPremiumPaidUser()) {
				removePreference(transcriptionsSettingsPreference);
			}
		}
	}

	/**
	 * Does nothing when the fragment has no preference screen yet.
	 */
	private void removePreference(final Preference preference) {
		final PreferenceScreen preferenceScreen = settingsFragment.getPreferenceScreen();
		if (preferenceScreen != null) {
			preferenceScreen.removePreference(preference);
		}
	}

	protected Preference findPreference(final CharSequence keyName) {
		return settingsFragment.findPreference(keyName);
	}

	/**
	 * Marks registration as finished and handles the deferred status intent. With no intent
	 * stored, processAccountStatusIntent returns at once. The handler check covers broadcasts
	 * arriving before onCreate has created mHandler.
	 */
	private void setupGcmRegistrationStatusReceiver() {
		gcmRegistrationStatusReveiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				gcmRegistrationFinished = true;
				if (mHandler == null) {
					return;
				}
				processAccountStatusIntent(accountStatusIntent);
			}
		};
	}

	/**
	 * Passes each new registration token to the controller created in onCreate; onDestroy stops
	 * that controller.
	 */
	private void setupGcmRegistrationReceiver() {
		gcmRegistrationReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String token = intent.getStringExtra("RegistrationToken");
				pushNotificationController.handleRegistrationToken(BaseSettingsActivity.this, token);
				VVMLog.d("VVM", "Registration token received");
			}
		};
	}

	/**
	 * Builds a dialog that cannot be cancelled, so the user has to choose either the turn-on
	 * button or the linked text.
	 */
	private void enableVisualVoicemail(final Preference preference) {
		final SuzySheepDialog dialog = new SuzySheepDialog();
		dialog.setTitle(getString(R.string.suzy_sheep_title_SED2));
		dialog.setText(getString(R.string.suzy_sheep_text_SED2));
		dialog.setButtonText(getString(R.string.suzy_sheep_button_turn_on));
		dialog.setLinkedText(getString(R.string.suzy_sheep_linked_text_nevermind));
		dialog.setCancelable(false);

		dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
			@Override
			public void onDialogButtonClick() {
				dialog.dismiss();
				preference.setEnabled(true);

				Preferences.getPreferences(BaseSettingsActivity.this).isPVMSubscribed();
				// Starts the handler's operation before any notification flags are set or the
				// service request is sent.
				mHandler.enableVVMStarted();
				Preferences.getPreferences(BaseSettingsActivity.this).setShouldShowActivationNotificationSuccess(true);
				Preferences.getPreferences(BaseSettingsActivity.this).setShouldShowActivationNotificationFailure(true);
				Preferences.getPreferences(BaseSettingsActivity.this).setShouldSendFlurryActivationEventSuccess(true);
				Preferences.getPreferences(BaseSettingsActivity.this).setShouldSendFlurryActivationEventFailure(true);

				Preferences.getPreferences(BaseSettingsActivity.this).setSmsSource("user enabled VVM from settings");
				// With true, asks the mail service to turn the service on; the result comes back
				// as an ACTIVATION_STATUS_UPDATED broadcast.
				MailService.actionEnableVVM(BaseSettingsActivity.this, true);
				VVMLog.d("VVM_Analytics", "MailService.java: reportEvent Enable VVM");
				ExternalLogger.logEvent("Enable VVM");
			}

			@Override
			public void onDialogLinkedTextClick() {
				dialog.dismiss();
				preference.setEnabled(true);
				// Backing out stores the desired state as disabled, matching the off state the
				// click started from.
				Preferences.getPreferences(
						BaseSettingsActivity.this).setShouldVisualVoicemailEnabled(false);
			}
		});

		dialog.show(this);
	}

	/**
	 * Forces a token update during activation. The flag ends up true only when isNMSDisabled
	 * reports true, meaning there is no registration to wait for; otherwise the status receiver
	 * sets it later.
	 */
	private void registerGCM()
	{
		final PushNotificationController pushNotification = new PushNotificationController(this);
		pushNotification.forceRegistrationIdUpdateEvenWithSameToken();
		gcmRegistrationFinished = pushNotification.isNMSDisabled();

	}

	/**
	 * Mirrors enableVisualVoicemail for turning the service off, and asks MailService for the
	 * change with false.
	 */
	private void disableVisualVoicemail(final Preference preference) {
		final SuzySheepDialog dialog = new SuzySheepDialog();
		dialog.setTitle(getString(R.string.suzy_sheep_title_SED1));
		dialog.setText(getString(R.string.suzy_sheep_text_SED1));
		dialog.setButtonText(getString(R.string.suzy_sheep_button_turn_off));
		dialog.setLinkedText(getString(R.string.suzy_sheep_linked_text_nevermind));
		dialog.setCancelable(false);

		dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
			@Override
			public void onDialogButtonClick() {
				dialog.dismiss();
				preference.setEnabled(true);
				mHandler.disableVVMStarted();

				Preferences.getPreferences(BaseSettingsActivity.this).setShouldShowActivationNotificationSuccess(true);
				Preferences.getPreferences(BaseSettingsActivity.this).setShouldShowActivationNotificationFailure(true);

				Preferences.getPreferences(BaseSettingsActivity.this).setSmsSource("user disabled VVM from settings");
				MailService.actionEnableVVM(BaseSettingsActivity.this, false);

				VVMLog.d("VVM_Analytics", "MailService.java: reportEvent Disable VVM");
				ExternalLogger.logEvent("Disable VVM");
			}

			@Override
			public void onDialogLinkedTextClick() {
				dialog.dismiss();
				preference.setEnabled(true);
				// Backing out stores the desired state as enabled again, since the service was on
				// when the click started.
				Preferences.getPreferences(
						BaseSettingsActivity.this).setShouldVisualVoicemailEnabled(true);
			}
		});

		dialog.show(this);
	}

	/**
	 * Counterpart of registerGCM for deactivation, with the same rule for when the flag is set.
	 */
	private void unregisterGCM()
	{
		final PushNotificationController pushNotification = new PushNotificationController(this);
		pushNotification.unregisterGCM();
		gcmRegistrationFinished = pushNotification.isNMSDisabled();
	}


	/**
	 * Builds the dialog from fresh version and error data each time; restoreAboutDialog is cleared
	 * only through its button, so a dialog hidden by onPause comes back.
	 */
	private void showAboutDialog() {
		aboutDialog = SuzySheepDialogFactory.getInstance().getAboutDialog(this, updateAppVersionAndErrorInfo());
		aboutDialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
			@Override
			public void onDialogButtonClick() {
				restoreAboutDialog = false;
				aboutDialog.dismiss();
			}

			@Override
			public void onDialogLinkedTextClick() {}
		});

		aboutDialog.show(this);

	}

	/**
	 * Returns null when the content view or its list is missing, and callers check for that.
	 */
	private ListView getListView()
	{
		View viewById = findViewById(android.R.id.content);

		ListView list = null;
		if (viewById != null)
		{
			list = (ListView) viewById.findViewById(android.R.id.list);
		}

		return list;
	}

	/**
	 * If the target row or the row after it is off screen, it scrolls to destinationIndex + 1 and
	 * returns, leaving the next layout pass to search. For example, with rows 0 to 5 visible and
	 * destination 7, it selects row 8. Otherwise it scans the attached children for the matching
	 * title.
	 */
	private void findSettingsTipTarget(final ListView listView, final int destinationIndex,
			final ViewTreeObserver.OnGlobalLayoutListener layoutListener)
	{
		int firstIndex = listView.getFirstVisiblePosition();
		int lastIndex = listView.getLastVisiblePosition();
		VVMLog.d(TAG, "List index: first visible " + firstIndex + "; last visible: " + lastIndex);

		if (firstIndex > destinationIndex || lastIndex < destinationIndex + 1)
		{
			listView.setSelection(destinationIndex + 1);
			VVMLog.d(TAG, "settings list selection to " + (destinationIndex + 1));
			return;
		}
		VVMLog.d(TAG, "List index: first visible " + firstIndex + "; last visible: " + lastIndex);

		// getChildAt counts from the first visible row, and children that are not attached are
		// returned as null and skipped.
		for (int i = 0; i < lastIndex; ++i)
		{
			final View child = listView.getChildAt(i);
			if (child == null)
			{
				continue;
			}
			final TextView titleView = (TextView) child.findViewById(android.R.id.title);

			if (titleView != null && displaySettingsTip(titleView, listView, layoutListener, i))
			{
				break;
			}
		}
	}

	/**
	 * Matches a row only by its title text against the transcription_as_email string. On a match
	 * it records that the tip was shown, removes the layout listener so the search stops, and
	 * opens the tip at the title's screen position.
	 */
	private boolean displaySettingsTip(TextView titleView, final ListView listView,
			final ViewTreeObserver.OnGlobalLayoutListener layoutListener, int index)
	{
		boolean result = true;

		if (titleView.getText().toString().equals(
				this.getApplicationContext().getString(R.string.transcription_as_email)))
		{
			int coords[] =
			{ 0, 0 };
			titleView.getLocationOnScreen(coords);
			VVMLog.d(TAG, "Displaying tooltip for item: " + index);
			Preferences.getPreferences(BaseSettingsActivity.this).setShouldShowSettingsTip(false);
			listView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			/* Display the settings tip */
			TutorialActivity.displayLocatedTip(BaseSettingsActivity.this, 3, coords);
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Called from onResume. The account status receiver is created only when it is null, because
	 * it may still be registered from a paused operation; the others are registered on every
	 * resume.
	 */
	public void registerReceivers()
	{
		if (mAccountStatusReceiver == null)
		{
			mAccountStatusReceiver = new AccountStatusBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED");
			filter.addAction("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS_UPDATED");
			filter.addAction("com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED");
			filter.addAction("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED");
			filter.addAction("com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED");
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
					mAccountStatusReceiver, filter);
			VVMLog.d(TAG, "Account Status Receiver registered.");
		}

		registerReceiver(vvmServiceProfileRetryReceiver, new IntentFilter(
				"com.valsaro.vvm.application.RequestVvmServiceProfileRetryBroadcast"));

		registerReceiver(vvmEnableVVMResponseCodeReceiver, new IntentFilter(
				"com.valsaro.vvm.intent.action.ACTION_HANDLE_VVM_SERVICE_PROFILE_RESPONSE_CODE"));

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valsaro.vvm.intent.action.USER_STATUS_CHANGED");
		filter.addAction("com.valsaro.vvm.intent.action.TRIAL_DAYS_LEFT_CHANGED");
		filter.addAction("com.valsaro.vvm.intent.action.NEW_TRIAL_STARTED");
		filter.addAction("com.valsaro.vvm.intent.action.VM2E_STATUS_UPDATED");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mUserStatusReceiver,
				filter);

		// Created once and registered again on each resume; it is unregistered only in onDestroy.
		if (hexCodeReceiver == null) {
			hexCodeReceiver = new HexCodeReceiver();
		}
		filter = new IntentFilter();
		filter.addAction("com.valsaro.vvm.intent.REST_ERROR_ACTION");
		filter.addAction("com.valsaro.vvm.intent.TMOID_ERROR_ACTION");
		filter.addAction("com.valsaro.vvm.intent.RETRIEVE_VVM_SERVICE_PROFILE_FAILED");
		registerReceiver(hexCodeReceiver, filter);

		registerReceiver(gcmRegistrationReceiver, new IntentFilter(
				"com.valsaro.vvm.application.gcm.RegistrationTokenBroadcast"));

		registerIamConnectionErrorReceiver();
	}

	/**
	 * Builds a new receiver object on every call, replacing the previous reference.
	 */
	private void registerIamConnectionErrorReceiver() {
		iamConnectionErrorReceiver = new IamConnectionErrorReceiver(this);
		final IntentFilter filter = new IntentFilter("com.valsaro.vvm.intent.action.IAM_CONNECTION_PROBLEMS");
		registerReceiver(iamConnectionErrorReceiver, filter);
	}

	/**
	 * Called from onPause. The account status receiver goes through
	 * unregisterAccountStatusReceiver, which may keep it registered, and the hex code receiver is
	 * left for onDestroy.
	 */
	public void unregisterReceivers()
	{
		unregisterAccountStatusReceiver();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
				mUserStatusReceiver);
		unregisterReceiver(gcmRegistrationReceiver);
		unregisterReceiver(iamConnectionErrorReceiver);
		unregisterReceiver(vvmServiceProfileRetryReceiver);
		unregisterReceiver(vvmEnableVVMResponseCodeReceiver);
	}

	/**
	 * Overridden so that removing a receiver that is not registered, which Android reports with an
	 * exception, is logged instead of crashing the activity.
	 */
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver)
	{
		try
		{
			super.unregisterReceiver(receiver);
		}
		catch (Exception e)
		{
			VVMLog.e("VVM", e.toString(), e);
		}
	}

	/**
	 * The field is nulled so that later calls, including the one in onDestroy, do nothing.
	 */
	public void unregisterSyncReceiver()
	{
		if (mSyncReceiver != null)
		{
			unregisterReceiver(mSyncReceiver);
			mSyncReceiver = null;
			VVMLog.d(TAG, "Sync Receiver unregistered");
		}
	}

	/**
	 * Keeps the receiver while an operation is running or the activity is in the foreground, so
	 * results that arrive while paused still reach the handler; it is removed only when both are
	 * false.
	 */
	public void unregisterAccountStatusReceiver()
	{
		if (mAccountStatusReceiver != null)
		{
			if (mHandler.isANetworkOperationRunning() == false && mIsActivityRunning == false)
			{
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
						mAccountStatusReceiver);
				mAccountStatusReceiver = null;
				VVMLog.d(TAG, "Account Status Receiver unregistered.");
			}
		}
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		VVMLog.d("VVM_Analytics", "BaseSettingsActivity.java:onStart start session");
		// Starts an analytics session that onStop ends, so the two calls stay paired over the
		// visible lifetime.
		ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);

		VVMLog.d(TAG, "onStart");
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		VVMLog.d("VVM_Analytics", "BaseSettingsActivity.java:onStop end session");
		ExternalLogger.onEndSession(this);
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Set first so that results handled during this method are shown directly instead of being
		// parked.
		mIsActivityRunning = true;
		int errorCode = Utility.checkIfGooglePlayServicesAreAvailable(this);
		if (errorCode != ConnectionResult.SUCCESS)
		{
			Utility.showGooglePlayServiceDialog(this, errorCode);
		}
		refreshPreferences();
		setupActionBar();

		VVMLog.d(TAG, "onResume");
		// Shows a result that arrived while paused, or one that onPause saved from an open dialog.
		if (!TextUtils.isEmpty(resultDialogMessage))
		{
			VVMLog.d(TAG, "onResume: resultDialogMessage is not empty, calling showResult()");
			showResult(resultDialogMessage);
		}
		else
		{
			VVMLog.d(TAG, "onResume: resultDialogMessage is empty");
		}

		if (restoreAboutDialog) {
			showAboutDialog();
		}

		// Receivers are registered last, after the screen has been refreshed.
		registerReceivers();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Saves the text of an open result dialog so onResume can show it again, because the
		// dialog itself is dismissed here.
		if (mEnableVVMAlertDialog != null && mEnableVVMAlertDialog.isVisible()) {
			resultDialogMessage = mEnableVVMAlertDialog.getText();
			mEnableVVMAlertDialog.dismiss();
			mEnableVVMAlertDialog = null;
		}
		if (aboutDialog != null && aboutDialog.isVisible()) {
			restoreAboutDialog = true;
			aboutDialog.dismiss();
			aboutDialog = null;
		}
		// Cleared before unregisterReceivers, so unregisterAccountStatusReceiver keeps its
		// receiver only while a network operation is running.
		mIsActivityRunning = false;
		super.onPause();
		unregisterReceivers();
	}

	/**
	 * Brings every preference in line with the account state. The enable preference is updated
	 * only while no operation is running. Trial and subscription entries are added or removed
	 * depending on activation and trial status. Finally a stale error message that no longer
	 * matches Preferences is dropped.
	 */
	private void refreshPreferences()
	{
		VVMLog.d("VVM", "BaseSettingsActivity.refreshPreferences()");
		boolean accountIsActivated = Account.isAccountExistsAndActivated(this);

		if (mHandler != null && mHandler.isANetworkOperationRunning() == false)
		{
			VVMLog.d("VVM", "accountIsActivated: " + accountIsActivated);
			// Copies the actual activation state into the desired state, so the enable click
			// handler starts from a consistent value.
			Preferences.getPreferences(this).setShouldVisualVoicemailEnabled(accountIsActivated);
			if (accountIsActivated)
			{
				mEnableVVMPref.setTitle(getString(R.string.visual_voicemail_is_on));
				mEnableVVMPref.setEnabled(false);
			}
			else
			{
				mEnableVVMPref.setTitle(getString(R.string.turn_visual_voicemail_on_label));
				mEnableVVMPref.setEnabled(true);
			}
		}

		if (mUnsubscribeWhileInTrialScreen != null)
			mUnsubscribeWhileInTrialScreen.setEnabled(accountIsActivated);

		if (mSubscribe != null)
			mSubscribe.setEnabled(accountIsActivated);

		final int trialDaysLeft = Preferences.getPreferences(this).getTrialDaysLeft();

		// The trial layout is used only when the account is activated and the user is in a trial;
		// in every other case the trial entries are removed and the subscribe checkbox may be
		// shown.
		if (accountIsActivated && Preferences.getPreferences(this).isUserInTrial())
		{

			PreferenceScreen ps = settingsFragment.getPreferenceScreen();

			if (mSubscribe != null)
				ps.removePreference(mSubscribe);

			if (mSubscribeWhileInTrialScreen != null) {
				 if (VVM.VM2T_SUBSCRIPTION_ENABLED) {
						ps.addPreference(mSubscribeWhileInTrialScreen);
				 } else {
						ps.removePreference(mSubscribeWhileInTrialScreen);
				 }
			}

			if (mFreeTrialStatusScreen != null)
					ps.addPreference(mFreeTrialStatusScreen);

			if (mUnsubscribeWhileInTrialScreen != null)
				ps.addPreference(mUnsubscribeWhileInTrialScreen);

			Preference pref = findPreference(VOICEMAIL_CATEGORY_KEY);
			if (pref != null)
				pref.setTitle(getString(R.string.label_vm2t_free_trial));

			if (mFreeTrialStatusScreen != null)
			{
				// A positive count shows the red "days left" text and a negative count shows the
				// unknown-status text; zero leaves the summary as it was.
				if (trialDaysLeft > 0)
				{
					mFreeTrialStatusScreen
							.setSummary(getHtmlColorFormatTrialDaysLeftString(trialDaysLeft, Color.RED));
				}
				else if (trialDaysLeft < 0)
				{
					mFreeTrialStatusScreen.setSummary(getHtmlColorFormatTrialStatusUnknown(Color.RED));
				}
			}

		}
		else
		{

			setUseFreeTrialBackground(false);
			PreferenceScreen ps = settingsFragment.getPreferenceScreen();

			if (mSubscribeWhileInTrialScreen != null)
				ps.removePreference(mSubscribeWhileInTrialScreen);

			if (mFreeTrialStatusScreen != null)
				ps.removePreference(mFreeTrialStatusScreen);

			if (mUnsubscribeWhileInTrialScreen != null)
				ps.removePreference(mUnsubscribeWhileInTrialScreen);

			// The checkbox is shown only when subscriptions are enabled or the user is premium,
			// and it is checked exactly when the user is a premium paid user.
			if ( VVM.VM2T_SUBSCRIPTION_ENABLED || Preferences.getPreferences(this).isPremiumPaidUser()) {
				if (mSubscribe != null)
				{

					ps.addPreference(mSubscribe);
					mSubscribe.setChecked(Preferences.getPreferences(this).isPremiumPaidUser());
				}
			}
			else {
				if (mSubscribe != null) {
					ps.removePreference(mSubscribe);
				}
			}
		}

		// While the user is in a trial, the unsubscribe entry's intent carries UPGRADE false, so
		// PVMUpgradeActivity opens in unsubscribe mode.
		if (Preferences.getPreferences(this).isUserInTrial() && mUnsubscribeWhileInTrialScreen != null)
		{
			mUnsubscribeWhileInTrialScreen.setTitle(R.string.unsubscribe_vm2t_trial_label);
			mUnsubscribeWhileInTrialScreen.setSummary(R.string.unsubscribe_vm2t_trial_summary);
			mUnsubscribeWhileInTrialScreen.getIntent().putExtra("com.valsaro.vvm.intent.extra.UPGRADE", false);
		}

		final String noErrorString = VVM.ErrorMessages.NO_ERROR.getString(this);

		// Drops a parked message when Preferences reports the no-error message and the parked text
		// is neither success text, so only a failure message that is no longer current is dropped.
		if (resultDialogMessage != null &&
				noErrorString.equals(
						Preferences.getPreferences(this).getLatestActivationDialogErrorMessage()) &&
				!getString(R.string.suzy_sheep_text_SED2_2).equals(resultDialogMessage) &&
				!getString(R.string.suzy_sheep_text_SED1_2).equals(resultDialogMessage))
		{
			VVMLog.d(TAG,
					"refreshPreferences: resultDialogMessage is storing an error message but there is no latestActivationDialogErrorMessage in Preferences, so setting resultDialogMessage to null");
			resultDialogMessage = null;
		}
	}

	/**
	 * Builds the version suffix "-L" when the account is not ready for MVVM, and otherwise "-M"
	 * followed by "F" for the fallback flow or "R" for the regular one. For example, version 5.1
	 * becomes "5.1-MF". The error line is the time and parsed code of the latest activation error,
	 * plus the SIT token error on a new line; when there is no activation error it is just the SIT
	 * token error, or null.
	 */
	private AppVersionAndErrorInfo updateAppVersionAndErrorInfo() {
		boolean isMVVM = Preferences.getPreferences(this).isMVVMReady();
		String mmvvReady = "-L";
		String fallbackFlow = "";
		if (isMVVM) {
			mmvvReady = "-M";
			boolean isMVMASVoicemail = VMASFallbackFlowController.getInstance(this)
					.isFallbackFlowType();
			if (isMVMASVoicemail) {
				fallbackFlow = "F";
			} else {
				fallbackFlow = "R";
			}
		}
		final String versionTitle = getResources().getString(R.string.about_vvm_title);

		// Side effect: the about entry's title is reset to the about title each time the dialog is
		// built.
		mAboutScreen.setTitle(versionTitle);

		final String errorName = Preferences.getPreferences(this).getLatestActivationErrorName();
		final String sitTokenErrorData = Preferences.getPreferences(this).getLastSitTokenError();
		if (!errorName.equals(VVM.ErrorMessages.NO_ERROR.name())) {
			errorData = Preferences.getPreferences(this).getLatestActivationErrorTimeFormatted() + " " +
					Preferences.getPreferences(this).getLatestActivationParsedErrorCode();
			if (!TextUtils.isEmpty(sitTokenErrorData)) {
				errorData = errorData + "\n" + sitTokenErrorData;
			}
		} else {
			if (!TextUtils.isEmpty(sitTokenErrorData)) {
				errorData = sitTokenErrorData;
			} else {
				errorData = null;
			}
		}

		final String versionInfo = Utility.getVersionNumber(getApplicationContext()) + mmvvReady
				+ fallbackFlow;
		return new AppVersionAndErrorInfo(versionInfo, errorData);
	}

	private void setupActionBar()
	{
		ActionBarHelper actionBarHelper = getActionBarHelper();
		actionBarHelper.clearActionButtons();
		actionBarHelper.setupDefaultNewActionBar();
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Tear-down order matters: the handler is cleaned before unregisterAccountStatusReceiver,
		// so no operation is running and the receiver is actually removed.
		PushNotificationController.stopHandlingRegistrationToken(pushNotificationController);
		mHandler.clean();
		unregisterAccountStatusReceiver();
		unregisterSyncReceiver();
		clearFreeTrialPreferenceReference();

		if (mSimSwapReceiver != null)
		{
			unregisterReceiver(mSimSwapReceiver);
			mSimSwapReceiver = null;
		}

		if (hexCodeReceiver != null)
			unregisterReceiver(hexCodeReceiver);

		if (gcmRegistrationStatusReveiver != null) {
			unregisterReceiver(gcmRegistrationStatusReveiver);
		}

		// The CallerYd listener is cleared only when the feature is enabled, matching where it is
		// in use.
		if (CallerYDVisbilityController.isCallerYdEnabled()) {
			CallerYd.getInstance(this).setListener(null);
		}
		// Released last, so a connection still held from an unfinished operation is returned when
		// the screen goes away.
		releaseMobileConnection();
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Unknown ids give null, and the click handler calls show only with ids that are mapped
		// here.
		Dialog d = null;
		switch (id)
		{
		case DIALOG_ROAMING_INFO:
		{
			d = createDialog(R.string.roaming_charges_message, false);
		}
			break;
		case DIALOG_DIGITs_COS_VVMon_CHANGE_NOT_POSSIBLE:
		{
			d = createDialog(R.string.vvm_on_change_not_possible, true);
		}
			break;
		case DIALOG_MOBILE_NETWORK_DISABLED_CHANGE_NOT_POSSIBLE:
		{
			d = createDialog(R.string.vvm_on_change_not_possible_mobile_network_unavailable, true);
		}
			break;
		}
		return d;
	}

	/**
	 * @param message
	 *            resource id of the dialog message
	 * @param showTitle
	 *            whether the dialog gets the VVM title
	 * @return the confirmation dialog
	 */
	private Dialog createDialog(int message, boolean showTitle)
	{
		// With showTitle false, null is passed as the title, so the dialog has no title.
		return new ConfirmationDialogBuilder(this)
			.setMessage(getText(message))
			.setTitle(showTitle ? getText(R.string.vvm_dialog_title) : null)
			.setShowSecondaryButton(false)
			.create();
	}

	/**
	 * Null or empty messages are ignored. Only the two success texts get a title; failure texts
	 * are shown with an empty one. The dialog is stored for onPause, and the parked message is
	 * cleared so onResume does not show it twice.
	 */
	private void showResult(String message)
	{
		if (!TextUtils.isEmpty(message))
		{
			VVMLog.d(TAG, "showResult: showing dialog with message '" + message + "'");
			final SuzySheepDialog dialog = new SuzySheepDialog();
			Resources res = getResources();
			String title = "";
			if (getString(R.string.suzy_sheep_text_SED2_2).equals(message)) {
				title = getString(R.string.suzy_sheep_title_SED2_2);
			} else if (getString(R.string.suzy_sheep_text_SED1_2).equals(message)) {
				title = getString(R.string.suzy_sheep_title_SED1_2);
			}

			dialog.setTitle(title);
			dialog.setText(message);
			dialog.setButtonText(res.getString(R.string.suzy_sheep_button_got_it));
			dialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener() {
				@Override
				public void onDialogButtonClick() {
					dialog.dismiss();
					// Dismissing with the button also refreshes the screen, so the enable
					// preference shows the new account state.
					refreshPreferences();
				}

				@Override
				public void onDialogLinkedTextClick() {
					dialog.dismiss();
				}
			});
			dialog.show(this);
			mEnableVVMAlertDialog = dialog;
			resultDialogMessage = null;
			VVMLog.d(TAG, "showResult: resultDialogMessage set to null");
		}
	}

	private void showResult(int resId)
	{
		showResult(getString(resId));
	}

	/**
	 * Builds the color tag from the ARGB hex string without its alpha byte, then fills the plural
	 * string with tag, count and closing tag. For example, Color.RED becomes "ffff0000", then
	 * "ff0000", and three days gives the quantity text with "<font color=\"#ff0000\">" around the
	 * number before Html.fromHtml styles it.
	 */
	private CharSequence getHtmlColorFormatTrialDaysLeftString(int numDays, int textColor)
	{
		String colorStartTag = String.format(FONT_COLOR_BEGIN_TAG,
				Integer.toHexString(textColor).substring(HTML_COLOR_START_INDEX));
		Resources resources = getResources();
		String pluralsString = resources.getQuantityString(R.plurals.label_vm2t_free_trial_days_left,
				numDays);

		final String format = String.format(pluralsString, colorStartTag, numDays, FONT_COLOR_END_TAG);
		return Html.fromHtml(format);
	}

	/**
	 * Builds the same red font tag as the days-left text and places it around the unknown-status
	 * label before HTML parsing.
	 */
	private CharSequence getHtmlColorFormatTrialStatusUnknown(int textColor)
	{
		String colorStartTag = String.format(FONT_COLOR_BEGIN_TAG,
				Integer.toHexString(Color.RED).substring(HTML_COLOR_START_INDEX));
		final String format = String.format(getString(R.string.label_vm2t_free_trial_unknown),
				colorStartTag, FONT_COLOR_END_TAG);
		return Html.fromHtml(format);
	}

	// Skips the alpha byte of the hex color string
	private static final int HTML_COLOR_START_INDEX = 2;

	/**
	 * Changes the background only when all three trial entries exist, and otherwise does nothing.
	 */
	private void setUseFreeTrialBackground(boolean useFreeTrialBackground)
	{
		if (mFreeTrialStatusScreen != null && mSubscribeWhileInTrialScreen != null
				&& mUnsubscribeWhileInTrialScreen != null)
		{
			mFreeTrialStatusScreen.setUseFreeTrialBackground(useFreeTrialBackground);
			mSubscribeWhileInTrialScreen.setUseFreeTrialBackground(useFreeTrialBackground);
			mUnsubscribeWhileInTrialScreen.setUseFreeTrialBackground(useFreeTrialBackground);
		}
	}

	/**
	 * Used from onDestroy; as with the background, the references are cleared only when all three
	 * trial entries are present.
	 */
	private void clearFreeTrialPreferenceReference()
	{
		if (mFreeTrialStatusScreen != null && mSubscribeWhileInTrialScreen != null
				&& mUnsubscribeWhileInTrialScreen != null)
		{
			mFreeTrialStatusScreen.clearReference();
			mSubscribeWhileInTrialScreen.clearReference();
			mUnsubscribeWhileInTrialScreen.clearReference();
		}
	}

	/**
	 * Refreshes the screen first, then offers the result to both the enable and the
	 * transcript-by-SMS completion methods; each one returns early unless its own operation is
	 * pending.
	 */
	private void onAccountActivationStatusUpdated(boolean accountActivated)
	{
		VVMLog.d(TAG, "onAccountActivationStatusUpdated: activated = " + accountActivated);

		refreshPreferences();

		mHandler.onEnableVVMCompleted(accountActivated);
		mHandler.onSendTranscriptAsSmsCompleted(accountActivated);
	}

	/**
	 * The screen is refreshed before the handler ends the disable operation, so the preference
	 * still reflects the busy state while it updates.
	 */
	protected void onAccountDeactivationStatusUpdated(boolean accountDeactivated,
			String deactivationErrorMessage)
	{
		refreshPreferences();

		mHandler.onDisableVVMCompleted(accountDeactivated, deactivationErrorMessage);
	}

	/**
	 * Only failures are reported to analytics; success changes nothing on screen.
	 */
	private void onAddVvmSocCompleted(boolean successOrFailed, String errorMsg)
	{
		if (!successOrFailed)
		{
			// Log the failure to ADD_VVM_SOC
			VVMLog.d("VVM_Analytics", "MailService.java: reportEvent Add VVM SOC failed");
			ExternalLogger.logEvent("Add VVM SOC failed");
		}
	}

	/**
	 * Safe to call when no connection was ever requested, since a null field only logs.
	 */
	private void releaseMobileConnection()
	{
		if (mConnectivity != null)
		{
			mConnectivity.releaseMobileConnection();
		}
		else
		{
			VVMLog.d(TAG, "mConnectivity == null, cannot release mobile connection");
		}
	}

	/**
	 * Returns true when the intent can be handled now. During an enable or disable every status
	 * intent is stored, even when it is then handled right away, so the stored intent is the last
	 * one received. Activation and deactivation updates start the matching registration change and
	 * are deferred by returning false.
	 */
	private boolean handleGcmStateAndStoreIntentDirtyHack(Intent intent) {
		if(mHandler != null && mHandler.isActivatingOrDeactivating()) {
			accountStatusIntent = intent;
			final String action = intent.getAction();
			if("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED".equals(action)) {
				registerGCM();
				return false;
			} else if("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS_UPDATED".equals(action)) {
				unregisterGCM();
				return false;
			}
		}
		return true;
	}

	/**
	 * Routes each status action to its handler using the boolean and message extras, with false as
	 * the default status. A null intent, which happens when registration finishes before any
	 * intent was stored, is ignored.
	 */
	private void processAccountStatusIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		VVMLog.d(TAG, "AccountStatusBroadcastReceiver: " + action);

		if ("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED".equals(action))
		{
			boolean status = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.ACTIVATION_STATUS", false);
			onAccountActivationStatusUpdated(status);
		}
		else if ("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS_UPDATED".equals(action))
		{
			boolean status = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.DEACTIVATION_STATUS", false);
			String msg = intent.getStringExtra("com.valsaro.vvm.intent.extra.DEACTIVATION_STATUS_MSG");
			onAccountDeactivationStatusUpdated(status, msg);
		}
		else if ("com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED".equals(action))
		{
			boolean status = intent.getBooleanExtra("com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS", false);
			String msg = intent.getStringExtra("com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS_MSG");
			onAddVvmSocCompleted(status, msg);
		}
		else if ("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED".equals(action)
				|| "com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED".equals(action))
		{
			refreshPreferences();
		}
	}

	/**
	 * Registered in onCreate for the SIM swap action; receiving it closes the settings screen
	 * through onSimSwap.
	 */
	class SimSwapBroadcastReceiver extends BroadcastReceiver
	{

		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
		 *      android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
			{
				return;
			}
			String action = intent.getAction();
			if ("com.valsaro.vvm.intent.action.SIM_SWAP".equals(action))
			{
				onSimSwap();
			}
		}

	}

}
