/*
 * Decides where the app goes each time this screen comes to the foreground. onResume calls
 * startInitialActivity. That method first looks for a fixed other package. If the package has a
 * launcher activity, it disables this app's services, hands off to that activity and finishes.
 * Otherwise it refreshes the SIM switch state and either shows one of two modal dialogs or, based
 * on the stored account, hands off to AccountSetupController or MainActivity and finishes. onStart
 * and onStop bracket an analytics session around the screen's visible lifetime.
 */
package com.gardeza.service.vvm.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.activity.MainActivity;

import java.util.List;

public class WelcomeActivity extends Activity {

	/**
	 * Package looked up by isLegacyAppInstalled and matched, ignoring case, against launcher
	 * activities in startInitialActivity.
	 */
	private static String LEGACY_VVM_PACKAGE_NAME = "com.oz.mobile.android.voicemail.application";

	/**
	 * A 'No' answer closes the app. A 'Yes' answer resets the stored account and SIM identity,
	 * then runs startInitialActivity again so routing is redone with the switch flag cleared.
	 */
	protected Dialog createSimSwapDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialog_view, null);
		final Dialog dialog = new AlertDialog.Builder(this).setView(layout)
				.create();
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(R.string.app_name);
		TextView message = (TextView) layout.findViewById(R.id.message);
		message.setText(R.string.account_setup_sim_swap_dialog_text);
		Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
		cancelButton.setText(R.string.activate_no);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// User selected 'No'. So close this app.
				finish();
			}
		});

		Button okButton = (Button) layout.findViewById(R.id.ok_button);
		okButton.setText(R.string.activate_yes);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The flag, account, serial and MSISDN are all updated before startInitialActivity
				// runs, because that method reruns checkSimSwitch and then reads isSimSwitch to
				// choose its branch.
				Preferences.getPreferences(WelcomeActivity.this).setSimSwitch(
						false);
				// Delete the account.
				Utility.removeAccount(WelcomeActivity.this);
				// Set the new SIM serial number.
				String simSerial = Utility
						.getSimSerialNumber(WelcomeActivity.this);
				Preferences.getPreferences(WelcomeActivity.this)
						.setSimSerialNumber(simSerial);
				// Set the new MSISDN.
				String msisdn = Utility.getDeviceMsisdn(WelcomeActivity.this);
				Preferences.getPreferences(WelcomeActivity.this).setMsisdn(
						msisdn);

				startInitialActivity();
			}
		});
		// Both calls are needed. One blocks Back and the other blocks taps outside the dialog, so
		// the user must pick Yes or No.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * One-button notice whose OK closes the app. Unlike the SIM swap dialog, it is never made
	 * non-cancelable.
	 */
	protected Dialog createMsisdnCheckDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialog_view, null);
		final Dialog dialog = new AlertDialog.Builder(this).setView(layout)
				.create();
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(R.string.msisdn_check_title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		message.setText(R.string.msisdn_check_message);

		Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
		// Hiding the divider along with the cancel button leaves OK as the only visible button.
		cancelButton.setVisibility(View.GONE);
		View buttonDivider = (View) layout.findViewById(R.id.button_divider);
		buttonDivider.setVisibility(View.GONE);
		Button okButton = (Button) layout.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// finish the app.
				finish();
			}
		});
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		startInitialActivity();
	}

	/**
	 * Returns true only when getPackageInfo finds the package. NameNotFoundException means it is
	 * absent and leaves the result false.
	 */
	private boolean isLegacyAppInstalled() {
		boolean isInstalled = false;
		PackageManager packageManager = getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(
					LEGACY_VVM_PACKAGE_NAME, 0);
			if (packageInfo != null) {
				isInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// No Action
		}
		return isInstalled;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// start session for flurry agent
		Log.d("VVM_Analytics",
				"WelcomeActivity.java:onStart start session");
		// The session opened here is closed in onStop, so it covers only the time the screen is
		// visible.
		FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// end session for flurry agent
		Log.d("VVM_Analytics",
				"WelcomeActivity.java:onStop end session");
		FlurryAgent.onEndSession(this);
	}

	private void startInitialActivity() {
		// If the legacy vvm app is present, disable our services and
		// launch the legacy app instead. Otherwise check for a SIM switch
		// and route according to the state of the single account.
		if (isLegacyAppInstalled()) {
			// Services are disabled before the launcher activity is searched for. If none is
			// found, they stay disabled and control falls through to the normal routing below.
			VVM.setServicesEnabled(this, false);
			PackageManager pm = getPackageManager();
			Intent legacyAppIntentTmp = new Intent(Intent.ACTION_MAIN);
			legacyAppIntentTmp.addCategory(Intent.CATEGORY_LAUNCHER);
			String className = null;
			// Lists every launcher activity on the device and keeps the first one whose package
			// matches, skipping null entries.
			List<ResolveInfo> apps = pm.queryIntentActivities(
					legacyAppIntentTmp, 0);
			for (ResolveInfo resolveInfo : apps) {
				if (resolveInfo == null)
					continue;
				ActivityInfo activity = resolveInfo.activityInfo;
				if (activity != null
						&& activity.packageName
								.equalsIgnoreCase(LEGACY_VVM_PACKAGE_NAME)) {
					className = activity.name;
					break;
				}
			}
			if (className != null) {
				legacyAppIntentTmp.setComponent(new ComponentName(
						LEGACY_VVM_PACKAGE_NAME, className));
				// NEW_TASK starts the other package's activity in its own task before this screen
				// finishes.
				legacyAppIntentTmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(legacyAppIntentTmp);
				finish();
				return;
			}
		}
		// Updates the preferences that the next line reads.
		Utility.checkSimSwitch(this);
		if (Preferences.getPreferences(this).isSimSwitch()) {
			// When a SIM switch is flagged, the MSISDN check takes precedence over the swap
			// dialog.
			if (Preferences.getPreferences(this).isMsisdnCheckNeeded()) {
				if (VVM.DEBUG)
					Log.d("VVM", "WelcomeActivity: "
							+ "MSISDN check needed, creating msisdn check dialog");
				Dialog dialog = createMsisdnCheckDialog();
				dialog.show();
			} else {
				if (VVM.DEBUG)
					Log.d("VVM",
							"WelcomeActivity: "
									+ "SIM switched, create sim swap dialog");
				Dialog dialog = createSimSwapDialog();
				dialog.show();
			}
		} else {
			Account[] accounts = Preferences.getPreferences(this).getAccounts();
			// Only exactly one stored account is routed directly. Zero or several accounts fall
			// through to setupAccount.
			if (accounts.length == 1) {
				Utility.checkSimSwitch(this);
				if (accounts[0].isNewUser()) {
					if (VVM.DEBUG)
						Log.d("VVM", "WelcomeActivity: "
								+ "isNewUser, calling setupAccountForNewUser");
					AccountSetupController
							.getInstance().setupAccountForNewUser(this);
					finish();
					return;
				} else if (accounts[0].isReadyUser()
						&& !Preferences.getPreferences(this)
								.isWelcomeMessageShown()) {
					if (VVM.DEBUG)
						Log.d("VVM",
								"WelcomeActivity: "
										+ "isReadyUser and !isWelcomeMessageShown, calling setupAccountForReadyUser");
					AccountSetupController
							.getInstance().setupAccountForReadyUser(this);
					finish();
					return;
				}

				if (accounts[0].isAccountSetup()) {
					if (VVM.DEBUG)
						Log.d("VVM",
								"WelcomeActivity: "
										+ "isAccountSetup, going to VVMTabActivity");
					Intent mainActivity = new Intent(this, MainActivity.class);
					// CLEAR_TOP removes any activities above an existing MainActivity instead of
					// stacking a second one.
					mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The notification action is passed to MainActivity and cleared from this
					// screen's own intent, so it is forwarded only once.
					if ("com.valsaro.vvm.intent.action.START_START_APPLICATION_FROM_NOTIFICATION"
							.equals(getIntent().getAction())) {
						mainActivity
								.setAction("com.valsaro.vvm.intent.action.START_START_APPLICATION_FROM_NOTIFICATION");
						getIntent().setAction(null);
					}
					startActivity(mainActivity);
					finish();

					return;
				}
			}
			// Reached when there is not exactly one account, or the single account matched none of
			// the states above.
			if (VVM.DEBUG)
				Log.d("VVM", "WelcomeActivity: going to setupAccount");
			AccountSetupController.getInstance().setupAccount(this);
			finish();
		}
	}
}
