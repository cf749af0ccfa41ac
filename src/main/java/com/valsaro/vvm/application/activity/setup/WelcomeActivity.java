/*
 * Runs the first screen of voicemail account setup. On creation it reads the stored accounts,
 * missing critical permissions, the permission model and the SIM state, then either shows a notice
 * with a Next button or goes straight to the critical-permission check. That check either requests
 * the missing permissions or calls startInitialActivity. startInitialActivity asks Utility about a
 * SIM switch and then routes to an MSISDN-check dialog, a SIM-swap dialog, the main inbox or the
 * account setup controller. Permission answers come back through onRequestPermissionsResult, which
 * either restarts that routing or shows a disabling dialog. Connectivity flags and a call-guard
 * toggle are shared between these steps.
 */
package com.valsaro.vvm.application.activity.setup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.BuildInfo;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMContextWrapper;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.MainActivity;
import com.valsaro.vvm.application.activity.VVMDisabledPermissionDialogFactory;
import com.valsaro.vvm.application.activity.utils.StatusBarUtils;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.calleryd.CallerYdBeaconSender;
import com.valsaro.vvm.application.calleryd.OverlayPermissionHandler;
import com.valsaro.vvm.application.nms.NMSServiceFactory;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionMissingReceiver;
import com.valsaro.vvm.application.permissions.PermissionsMissingDialog;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.HexCodeReceiver;
import com.valsaro.vvm.application.service.MailService;

import java.util.ArrayList;

/**
 * The welcome screen. */

public class WelcomeActivity extends Activity{
    /**
     * Set when any denied permission is judged critical; onResume then skips the permission check,
     * so the disabling dialog is not followed by a fresh request.
     */
    private boolean criticalPermissionDenied;
    private boolean isConnected;
    /**
     * Holds 1 when the system airplane-mode setting is on and 0 otherwise; 0 is also the default
     * when the setting cannot be found.
     */
    int airplaneMode;
	private ProgressBar progressBar;
	private TextView titleErrorView;
	private HexCodeReceiver hexCodeReceiver;
    private Button button;
	/**
	 * Stays null until a critical permission is denied; once set, onStop finishes the activity.
	 */
	private Dialog applicationDisabledDialog;
	/**
	 * Toggle read and flipped by methodCalledTwice; onCreate resets it so the first permission
	 * check of a new instance always proceeds.
	 */
	private boolean checkForCriticalPermissionsRequested = false;

	// Marks the AppDynamics generated build id as loaded
	static {
		// Sets the build-info flag once when the class loads; any Throwable is swallowed so class
		// loading cannot fail here.
		try {
			if (!BuildInfo.appdynamicsGeneratedBuildId_8cd589a9_4c91_4318_a1fe_98f361b22d51) {
				BuildInfo.appdynamicsGeneratedBuildId_8cd589a9_4c91_4318_a1fe_98f361b22d51 = true;
			}
		} catch (Throwable ignored) {
		}
	}

    /**
     * Runs when the user answers Yes in the SIM-swap dialog. It clears the SIM-switch flag,
     * removes the stored account and the NMS service, marks the challenge as needed and resets the
     * status-check time. It then looks up the SIM serial and, only after storing it, the device
     * MSISDN, and finally reruns startInitialActivity. If either lookup reports an exception, the
     * chain stops there and no routing happens.
     */
    private void handleOnClick() {
        Preferences.getPreferences(this).setSimSwitch(false);
        Utility.removeAccount(this);
        NMSServiceFactory.setNMSService(null);
        Preferences.getPreferences(this).setCydCallengeNeeded(true);
        AccountManager.getInstance(this).resetLastUserStatusCheckTime();        
        Utility.getSimSerialNumber(this,new ResultListener<String>() {

            @Override
            public void onResult(String result) {
                Preferences.getPreferences(WelcomeActivity.this).setSimSerialNumber(result);
                Utility.getDeviceMsisdn(WelcomeActivity.this,
                        new ResultListener<String>() {

                            @Override
                            public void onResult(String msisdn) {
                                Preferences.getPreferences(WelcomeActivity.this).setMsisdn(msisdn);
                                startInitialActivity();
                            }

                            @Override
                            public void onException(Exception e) {
                            }
                        }) ;
            }

            @Override
            public void onException(Exception e) {
            }
        });
	}

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored VVM language before handing it to super, so every
        // resource this activity loads uses that language.
        Context newBaseContext = VVMContextWrapper.wrap(base, Preferences.getPreferences(base).getCurrentVVMLanguage());
        super.attachBaseContext(newBaseContext);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        InstrumentationCallbacks.onCreateCalled(this, savedInstanceState);
		super.onCreate(savedInstanceState);
		// The title bar is removed for every brand except "MVNO"; requestWindowFeature has to come
		// before setContentView or the window feature cannot be applied.
		if(!"MVNO".equals(BrandFeatures.getInstance().getBrandName())){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.account_setup_welcome);

		// When caller information is enabled, a beacon is sent, the enhanced and
		// caller-information views are shown, and the instructions text is swapped for its CYD
		// variant.
		if (CallerYDVisbilityController.isCallerYdEnabled()) {
			CallerYdBeaconSender.send(256, 0, getApplicationContext()) ;
			final View enhancedContainer = findViewById(R.id.welcome_with_enhanced_view);
			enhancedContainer.setVisibility(View.VISIBLE);

			final View cydInfoContainer = findViewById(R.id.welcome_caller_information_view);
			// CYD is defined as enabled on the system already, simply make the information visible
			cydInfoContainer.setVisibility(View.VISIBLE);

			final TextView geneticInstructionsView = (TextView)findViewById(R.id.welcome_instructions_view);
			geneticInstructionsView.setText(R.string.account_setup_welcome_message_CYD);
		}
		// The activity was opened from the call-log permission notification, so that notification
		// is cancelled and the preference to show the call-log request is set.
		if("com.valsaro.vvm.intent.action.REQUEST_CALL_LOG_PERMISSION".equals(getIntent().getAction())) {
			VVMLog.d("VVM", "CALL_LOG Permission requested- Allow was clicked on Notification");
			// Cancel the notification Request.
			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(VVMConstants.CALL_LOG_PERMISSION_NOTIF);
			Preferences.getPreferences(this).setShowCallLogPermissionRequest(true);
		}
		StatusBarUtils utils = new StatusBarUtils();
		utils.updateStatusBarColorLight(this);
		// Example: with no stored account and the SIM not ready, the notice and Next button are
		// shown even when every permission is present; with one stored account,
		// checkForCriticalPermissions runs at once.
		boolean isAccountSetupMissing = Preferences.getPreferences(this).getAccounts().length == 0;
		checkForCriticalPermissionsRequested = false;
		boolean isMissingCriticalPermission = PermissionHandler.getInstance().checkMissingCriticalPermissions().length != 0;
		// True when the new permission model is not active, so on that model a first-time user
		// always sees the notice first.
		boolean isNewSystemForPermission = !PermissionHandler.isNewPermissionModelActive();
		boolean isSimStateReady = Preferences.getPreferences(this).isSimStateReady();
		// Has to run before initializeTextViews, which picks its message from isConnected and
		// airplaneMode.
		checkConnectivityState();

		if (isAccountSetupMissing && (isMissingCriticalPermission || isNewSystemForPermission || !isSimStateReady)) {
			initializeTextViews();
			initializeNextButton(View.VISIBLE);
		} else {
			checkForCriticalPermissions();
		}

        // The receiver listens for three error actions and is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valsaro.vvm.intent.REST_ERROR_ACTION");
        intentFilter.addAction("com.valsaro.vvm.intent.TMOID_ERROR_ACTION");
		intentFilter.addAction("com.valsaro.vvm.intent.RETRIEVE_VVM_SERVICE_PROFILE_FAILED");
		hexCodeReceiver = new HexCodeReceiver();
        this.registerReceiver(hexCodeReceiver,
				intentFilter);
	}

	/**
	 * Only View.VISIBLE shows the button and attaches a click handler that starts the permission
	 * check; any other value makes it INVISIBLE, so it keeps its layout space.
	 */
	private void initializeNextButton(int visible) {
		button = (Button) findViewById(R.id.next);
		if(visible == View.VISIBLE) {
			button.setVisibility(View.VISIBLE);
			InstrumentationCallbacks.setOnClickListenerCalled(button, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkForCriticalPermissions();
				}
			});
		} else {
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The notice text is set first and may be replaced: airplane mode wins over the no-connection
	 * message, so with both conditions only the airplane text is shown.
	 */
	private void initializeTextViews(){
		titleErrorView = (TextView) WelcomeActivity.this.findViewById(R.id.activation_error_text);
		progressBar = (ProgressBar) WelcomeActivity.this.findViewById(R.id.activation_progress_bar);
		titleErrorView.setText(R.string.account_setup_welcome_notice);
		progressBar.setVisibility(View.GONE);
		if (airplaneMode == 1) {
			VVMLog.d("VVM", "AIRPLANE MODE IS ON, INFORM THE USER");
			titleErrorView.setText(R.string.vvm_airplane_mode_on_message);
		} else if (!isConnected) {
			VVMLog.d("VVM", "NO CONNECTION, INFORM THE USER");
			titleErrorView.setText(R.string.vvm_no_connected_message);
		}
	}
	@Override
	protected void onResume() {
        InstrumentationCallbacks.onResumeCalled(this);
        super.onResume();
		// Without the write-settings permission, the system dialog is opened and the method
		// returns, so the permission check below waits for a later resume.
		if(!PermissionHandler.getInstance().isWriteSettingsOn()){
			requestWriteSettingsPermission();
			return;
		}

		// Runs only for an existing account with no critical denial. onCreate has already called
		// checkForCriticalPermissions for that case, so this call finds the toggle set, clears it
		// and returns early.
		if(Preferences.getPreferences(this).getAccounts().length != 0 && !criticalPermissionDenied) {
			checkForCriticalPermissions();
		}
	}

    @Override
    protected void onPause() {
        InstrumentationCallbacks.onPauseCalled(this);
        super.onPause();
        // Records the pause in global VVM state, which isVisible reads.
        VVM.welcomeActivityPaused();
    }

	private void requestWriteSettingsPermission(){
		Intent intent =
				PermissionsMissingDialog.getIntentForSystemPermissionsDialog(new String[]{Manifest.permission.WRITE_SETTINGS}, this);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
        InstrumentationCallbacks.onStartCalled(this);
		super.onStart();
		VVM.welcomeActivityStarted();
		VVMLog.d("VVM_Analytics", "WelcomeActivity.java:onStart start session");
		// Starts an analytics session with the configured key; onStop ends it.
		ExternalLogger.onStartSession(this, VVMConstants.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
        InstrumentationCallbacks.onStopCalled(this);
		super.onStop();
		VVMLog.d("VVM_Analytics", "WelcomeActivity.java:onStop end session");
		ExternalLogger.onEndSession(this);
		// Once the disabling dialog exists, leaving the foreground finishes the activity instead
		// of keeping it in the back stack.
		if(applicationDisabledDialog != null) {
			finish();
		}
	}
    @Override
    protected void onDestroy() {
        InstrumentationCallbacks.onDestroyCalled(this);
        super.onDestroy();
		// Undoes the registerReceiver call made in onCreate.
		if(hexCodeReceiver != null) {
			unregisterReceiver(hexCodeReceiver);
		}
	}

	private void startInitialActivity() {
        // The routing result arrives asynchronously through the listener; an exception from the
        // SIM-switch check leaves the activity on its current screen.
        Utility.checkSimSwitch(WelcomeActivity.this, new ResultListener<Boolean>() {
			@Override
			public void onResult(Boolean result) {
                // The no-SIM text is shown and routing stops only when the text view exists, which
                // means initializeTextViews ran. Otherwise the routing below continues.
                if (!Preferences.getPreferences(WelcomeActivity.this).isSimStateReady()) {
                    if (null != titleErrorView) {
                        titleErrorView.setText(R.string.account_setup_welcome_no_sim_card);
                        return;
                    }
                }
				// A true result leads to one of two dialogs, and neither of them finishes the
				// activity by itself.
				if (result) {
					if(Preferences.getPreferences(WelcomeActivity.this).isMsisdnCheckNeeded()) {
						VVMLog.d("VVM", "WelcomeActivity: MSISDN check needed, creating msisdn check dialog");

						// The MSISDN-check dialog is shown and activation is forced at once,
						// without waiting for the OK tap; OK only finishes the activity.
						final WelcomeActivity.MsisdnCheckDialog dialog = new WelcomeActivity.MsisdnCheckDialog();
						dialog.setListener(new WelcomeActivity.MsisdnCheckDialog.Listener() {
							@Override
							public void onAction() {
								finish();
							}
						});
						dialog.show(getFragmentManager(), dialog.getTag());

						forceActivation();
					} else {
						VVMLog.d("VVM", "WelcomeActivity: SIM switched, create sim swap dialog");

						// Yes resets the account state and reruns this routing through
						// handleOnClick; No finishes the activity.
						final WelcomeActivity.SimSwapDialog dialog = new WelcomeActivity.SimSwapDialog();
						dialog.setListener(new WelcomeActivity.SimSwapDialog.Listener() {
							@Override
							public void onAction(boolean status) {
								if (status) {
									handleOnClick();
								} else {
									finish();
								}
							}
						});
						dialog.show(getFragmentManager(), dialog.getTag());
					}
				} else {
					Account[] accounts = Preferences.getPreferences(WelcomeActivity.this).getAccounts();

					// The shortcuts below are tried only with exactly one stored account; zero or
					// several accounts go straight to setupAccount.
					if (accounts.length == 1) {
						if (Utility.isGidNotAvailableOrInWhitelist(getApplicationContext(), "WelcomeActivity: account exists")) {
							if (accounts[0].isNewUser()) {
								VVMLog.d("VVM", "WelcomeActivity: isNewUser, calling setupAccountForNewUser");
								AccountSetupController.getInstance().setupAccountForNewUser(WelcomeActivity.this);
								finish();
								return;
							} else if (accounts[0].isReadyUser() && !Preferences.getPreferences(WelcomeActivity.this).isWelcomeMessageShown()) {
								VVMLog.d("VVM", "WelcomeActivity: isReadyUser and !isWelcomeMessageShown, calling setupAccountForReadyUser");
								AccountSetupController.getInstance().setupAccountForReadyUser(WelcomeActivity.this);
								finish();
								return;
							}

						}

						// Reached when the GID check fails or neither the new-user nor the
						// ready-user branch matched.
						if (accounts[0].isAccountSetup()) {
							VVMLog.d("VVM", "WelcomeActivity: isAccountSetup, going to VVMTabActivity");

							Preferences.getPreferences(WelcomeActivity.this).setForceInboxMode(true);
							Intent vvmTabActivityIntent = new Intent(WelcomeActivity.this, MainActivity.class);
							// CLEAR_TOP brings an existing MainActivity to the front instead of
							// stacking a second copy.
							vvmTabActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							// Forwards the notification action to MainActivity and clears it from
							// this intent, so a later run of this routing does not forward it
							// again.
							if("com.valsaro.vvm.intent.action.START_START_APPLICATION_FROM_NOTIFICATION".equals(getIntent().getAction())) {
								vvmTabActivityIntent.setAction("com.valsaro.vvm.intent.action.START_START_APPLICATION_FROM_NOTIFICATION");
								getIntent().setAction(null);
							}
							startActivity(vvmTabActivityIntent);
							finish();
							return;
						}
					}

					// Fallback for every case not handled above, including accounts that are not
					// yet set up.
					VVMLog.d("VVM", "WelcomeActivity: going to setupAccount");
					AccountSetupController.getInstance().setupAccount(WelcomeActivity.this);
					finish();
				}
			}

			@Override
			public void onException(Exception e) {

			}
		});
	}

	/**
	 * Marks the last account request as completed and not in progress before asking MailService to
	 * activate VVM.
	 */
	private void forceActivation() {
		AccountManager.getInstance(this).setIsLastAccountRequestCompleted(true);
		Preferences.getPreferences(this).setAccountRequestInProgress(false);
		MailService.actionActivateVVM(this);
	}

	@SuppressLint("NewApi")
	private void checkForCriticalPermissions() {
		if (methodCalledTwice()) {
			return;
		}
		String[] missingCriticalPermissions = PermissionHandler.getInstance().checkMissingCriticalPermissions();
		if (missingCriticalPermissions.length == 0) {
			VVMLog.d("VVM", "all critical permissions present, starting up");

			startInitialActivity();
		} else {
			VVMLog.d("VVM", "some critical permissions missing, need to request it");
			if (checkCriticalPermissionsForReadPhoneState(missingCriticalPermissions)) {
				VVMLog.d("VVM_PERMISSION", "Asked for READ_PHONE_STATE permission.");
			}
			PermissionMissingReceiver.PermissionMissingListener.FlurryLog.logMissingPermissionsToFlurry(missingCriticalPermissions);
			if (PermissionHandler.isNewPermissionModelActive()) {
				this.requestPermissions(missingCriticalPermissions, 0);
			} else {
				Intent intent = PermissionsMissingDialog.getIntentForCriticalPermissionsDialog(this);
				startActivity(intent);
				this.finish();
			}
		}
	}

	/**
	 * Alternates its answer: the first call sets the flag and returns false, and the next call
	 * clears it and returns true. Of any two consecutive calls, only the first goes on.
	 */
	private boolean methodCalledTwice() {
		if(checkForCriticalPermissionsRequested) {
			checkForCriticalPermissionsRequested = false;
			return true;
		}
		checkForCriticalPermissionsRequested = true;
		return false;
	}

	/**
	 * Copies the list into an array and delegates; a null or empty list gives false.
	 */
	private boolean checkCriticalPermissionsForReadPhoneState (ArrayList<String> criticalPermissions) {
		if (criticalPermissions != null && !criticalPermissions.isEmpty()) {
			String[] critArray = new String[criticalPermissions.size()];
			criticalPermissions.toArray(critArray);
			return checkCriticalPermissionsForReadPhoneState(critArray);
		}
		return false;
	}

	/**
	 * True as soon as any entry is READ_PHONE_STATE; a null or empty array gives false.
	 */
	private boolean checkCriticalPermissionsForReadPhoneState (String[] criticalPermissions) {
		if (criticalPermissions != null && criticalPermissions.length != 0) {
			for (String permission: criticalPermissions) {
				if (isReadPhoneStatePermission(permission)){
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// For request code 123 with READ_CALL_LOG granted, an overlay request may open and the
		// method returns. Otherwise control falls through, but the code below acts only for
		// request code 0.
		if (requestCode == 123){
			if (PermissionHandler.getInstance().isPermissionGranted(Manifest.permission.READ_CALL_LOG)){
				if (OverlayPermissionHandler.requestOverlayPermission(this)) {
					VVMLog.v("VVM_CYD", "WelcomeActivity: CallerYD, opened request for overlay permission");
					return;
				} else {
					VVMLog.v("VVM_CYD", "WelcomeActivity: CallerYD, Overlay permission is granted or " +
							"android version is below M");
				}
			}
		}
		ArrayList<String> deniedPermissions = new ArrayList<>();
		if (requestCode == 0) {
			// Empty arrays mean the request was interrupted, so nothing is recorded and no routing
			// or dialog follows.
			if (permissionRequestInterrupted(permissions, grantResults)) {
				return;
			}
			// permissions and grantResults are parallel arrays, so index i in one matches index i
			// in the other.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					deniedPermissions.add(permissions[i]);
				}
			}
			if (!checkCriticalPermissionsForReadPhoneState(deniedPermissions)) {
				VVMLog.d("VVM_PERMISSION", "Requested READ_PHONE_STATE permission was granted.");
			}
			if (deniedPermissions.isEmpty()) {
				VVMLog.d("VVM", "all critical permissions granted, starting up");
				startInitialActivity();
			} else {
				// No break is used, so each denied critical permission creates and shows its own
				// dialog, and the field keeps the last one.
				for (String denied : deniedPermissions) {
					if (PermissionHandler.isPermissionCritical(this, denied)) {
						criticalPermissionDenied = true;
						VVMLog.d("VVM", "some critical permissions denied, disabling the app...");

						if (isReadPhoneStatePermission(denied)) {
							VVMLog.d("VVM_PERMISSION", "Critical permission READ_PHONE_STATE not granted");
						}
						VVMDisabledPermissionDialogFactory factory = new VVMDisabledPermissionDialogFactory();

						applicationDisabledDialog =
								factory.getDialog(this, getResources().getString(R.string.vvm_disabled_explanation));
						applicationDisabledDialog.show();
					}
				}
				// Logs every denied permission, critical or not.
				PermissionMissingReceiver.PermissionMissingListener.FlurryLog.logMissingPermissionsToFlurry
						(deniedPermissions.toArray(new String[deniedPermissions.size()]));
			}
		}
	}

	/**
	 * Treats null and empty names as not READ_PHONE_STATE before the exact equals check.
	 */
	private boolean isReadPhoneStatePermission(String notGrantedPermission) {
		return !TextUtils.isEmpty(notGrantedPermission) &&
				Manifest.permission.READ_PHONE_STATE.equals(notGrantedPermission);
	}

	/**
	 * True only when both arrays are empty.
	 */
	private boolean permissionRequestInterrupted(String[] permissions, int[] grantResults) {
		return permissions.length == 0 && grantResults.length == 0;
	}

	/**
	 * Reads global VVM state, updated by the start and pause callbacks, rather than any field of
	 * this instance.
	 */
	public boolean isVisible() {
		return VVM.isWelcomeActivityVisible();
	}

	/**
	 * Checks if the network is connected to get setup flow started
	 */
	private void checkConnectivityState() {
		// isConnected is true for a connected or connecting network, and false when there is no
		// active network.
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

		airplaneMode = Settings.System.getInt(getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
	}

	/**
	 * This override and the ones below report each event to the instrumentation callbacks before
	 * calling super.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		InstrumentationCallbacks.dispatchTouchEventCalled(this, ev);
		return super.dispatchTouchEvent(ev);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        InstrumentationCallbacks.onConfigurationChangedCalled(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        InstrumentationCallbacks.onRestartCalled(this);
        super.onRestart();
    }

    /**
     * Single-button dialog. OK notifies the listener, if set, and then dismisses.
     */
    public static class MsisdnCheckDialog extends DialogFragment {
        // Use this instance of the interface to deliver action events
		private Listener mListener;

		public interface Listener {
			public void onAction();
		}

		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_view, container, false);

			// Set title
			TextView titleView = (TextView) view.findViewById(R.id.title);
			titleView.setText(R.string.msisdn_check_title);

			// Set message
			TextView infoView = (TextView) view.findViewById(R.id.message);
			infoView.setText(R.string.msisdn_check_message);

			// Hide the 'Cancel' button
			Button dialogButton = (Button) view.findViewById(R.id.cancel_button);
			dialogButton.setVisibility(View.GONE);

			// Hide divider
			View divider = view.findViewById(R.id.button_divider);
			divider.setVisibility(View.GONE);

			// Set up the OK button
			Button button = (Button) view.findViewById(R.id.ok_button);
			InstrumentationCallbacks.setOnClickListenerCalled(button, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onAction();
					}
					dismiss();
				}
			});
			// With cancel, back and outside touches all disabled, the OK button is the only way to
			// close the dialog.
			setCancelable(false);
			this.getDialog().setCanceledOnTouchOutside(false);

			// Remove the title from the dialog
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			return view;
		}

		/**
		 * Must be set before the user taps; without a listener, a tap only dismisses the dialog.
		 */
		public void setListener(Listener listener) {
			mListener = listener;
		}

        @Override
        public void onStart() {
            InstrumentationCallbacks.onStartCalled(this);
            super.onStart();
        }

        @Override
        public void onStop() {
            InstrumentationCallbacks.onStopCalled(this);
            super.onStop();
        }

    }

	/**
	 * Yes/No dialog. No sends onAction(false) and Yes sends onAction(true); both then dismiss.
	 */
	public static class SimSwapDialog extends DialogFragment {
        // Use this instance of the interface to deliver action events
		private Listener mListener;

		public interface Listener {
			public void onAction(boolean status);
		}

		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_view, container, false);

			// Set title
			TextView titleView = (TextView) view.findViewById(R.id.title);
			titleView.setText(R.string.app_name);

			// Set message
			TextView infoView = (TextView) view.findViewById(R.id.message);
			infoView.setText(R.string.account_setup_sim_swap_dialog_text);

			// Set up the 'Cancel' button
			Button dialogButton = (Button) view.findViewById(R.id.cancel_button);
			dialogButton.setText(R.string.no);
			// OR-ing the underline flag into the current flags keeps the button's existing paint
			// flags.
			dialogButton.setPaintFlags(dialogButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			InstrumentationCallbacks.setOnClickListenerCalled(dialogButton, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onAction(false);
					}
					dismiss();
				}
			});

			// Set up the OK button
			Button button = (Button) view.findViewById(R.id.ok_button);
			button.setText(R.string.yes);
			InstrumentationCallbacks.setOnClickListenerCalled(button, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onAction(true);
					}
					dismiss();
				}
			});

			// Cancel, back and outside touches are all disabled, so the user has to choose Yes or
			// No.
			setCancelable(false);
			this.getDialog().setCanceledOnTouchOutside(false);

			// Remove the title from the dialog
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			return view;
		}

		public void setListener(Listener listener) {
			mListener = listener;
		}

        @Override
        public void onStart() {
            InstrumentationCallbacks.onStartCalled(this);
            super.onStart();
        }

        @Override
        public void onStop() {
            InstrumentationCallbacks.onStopCalled(this);
            super.onStop();
        }
    }
}
