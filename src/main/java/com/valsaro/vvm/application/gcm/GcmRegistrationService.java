/*
 * Background job that reads the current Firebase token and, when it is new or a resend is
 * requested through the intent, saves it with its flag and announces it in a package-restricted
 * broadcast. The id saved in GcmRegistrationStateManager decides whether a token counts as new.
 */
package com.valsaro.vvm.application.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;

public class GcmRegistrationService extends JobIntentService {

	public static final String CAN_SEND_SAME_TOKEN = "CanSendSameToken";
	public static final String REGISTRATION_TOKEN_BROADCAST = "com.valsaro.vvm.application.gcm.RegistrationTokenBroadcast";
	public static final String REGISTRATION_TOKEN = "RegistrationToken";
	static final int JOB_ID = 1002;


	private static final String TAG = "RegIntentService";

	protected GcmRegistrationStateManager registrationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// The state manager needs a Context, so it is built once the service itself exists.
		registrationManager = new GcmRegistrationStateManager(this);
	}


	@Override
	protected void onHandleWork(Intent intent) {
		boolean canSendSameToken = intent.getBooleanExtra(CAN_SEND_SAME_TOKEN, false);
		handleRegistrationId(canSendSameToken);
	}

	private void handleRegistrationId(boolean canSendSameToken) {
		String newRegistrationId = FirebaseInstanceId.getInstance().getToken();

		// An empty token is always skipped, an unchanged one unless a resend was requested; with
		// the resend flag an unchanged token is saved and broadcast again.
		if (TextUtils.isEmpty(newRegistrationId) || shouldNotSaveRegistrationId(newRegistrationId) && !canSendSameToken) {
			return;
		}
		VVMLog.d("VVM_GCM", "Registered Token ID: " + newRegistrationId);

		registrationManager.saveRegistrationId(newRegistrationId);
		registrationManager.saveRegistrationIdFlag(true);

		Intent broadcast = new Intent(REGISTRATION_TOKEN_BROADCAST);
		// Limiting the broadcast to this package keeps the token from reaching receivers in other
		// apps.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra(REGISTRATION_TOKEN, newRegistrationId);
		sendBroadcast(broadcast);

		VVMLog.d("VVM_GCM", "Token ID registration finished successfully");
		ExternalLogger.logEvent("GCM token obtained");
	}

	protected boolean shouldNotSaveRegistrationId(String newRegistrationId) {
		if (TextUtils.isEmpty(newRegistrationId)) {
			return true;
		}
		// An empty stored id means no token was saved yet, so any non-empty token is saved.
		// Otherwise only a different token is saved; for example, stored and new both "abc"
		// returns true.
		String registrationId = registrationManager.getRegistrationId();
		if (TextUtils.isEmpty(registrationId)) {
			return false;
		}
		return registrationId.equals(newRegistrationId);
	}

	public static void enqueueWork(Context context, Intent work) {
		// JOB_ID 1002 keeps this work apart from HandleRegistrationTokenService's job id 1001.
		enqueueWork(context, GcmRegistrationService.class, JOB_ID, work);
	}

}
