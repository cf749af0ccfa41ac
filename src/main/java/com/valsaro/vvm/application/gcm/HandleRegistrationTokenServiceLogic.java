/*
 * Sends a push token registration or unregistration through PushTokenController, one request at a
 * time. onHandleIntent builds fresh helpers, registers a local receiver and rebroadcasts the
 * request's extras locally. The receiver calls registerOnUnregister, which resolves the token,
 * claims the static pending flag, unregisters the receiver and dispatches the action. Every
 * listener callback clears the flag and sends REGISTRATION_FINISHED_BROADCAST, and requests
 * arriving meanwhile return without sending anything.
 */
package com.valsaro.vvm.application.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.sit.PushTokenController;

public class HandleRegistrationTokenServiceLogic {

	private GcmRegistrationStateManager registrationManager;
	private PushTokenController registerer;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(LOCAL_BROADCAST_KEY)) {
				registerOnUnregister(context, intent);
			}
		}
	};

	private static final String LOCAL_BROADCAST_KEY = "local_broadcast_key";
	private static HandleRegistrationTokenServiceLogic instance;
	/**
	 * Lazily creates one shared instance, so the helpers and pending state are shared by every
	 * job.
	 */
	public static HandleRegistrationTokenServiceLogic getInstance() {
		if (instance  == null) {
			synchronized (PermissionHandler.class) {
				if (instance  == null) {
					instance  = new HandleRegistrationTokenServiceLogic();
				}
			}
		}
		return instance ;
	}

	protected PushTokenController getRegisterer() {
		return registerer;
	}

	public GcmRegistrationStateManager getRegistrationManager() {
		return registrationManager;
	}

	protected void onHandleIntent(Intent intent, Context context) {
		VVMLog.d("VVM.HandleRegistrationTokenServiceLogic", "onHandleIntent");
		// Both helpers are replaced on each request, so a running request's listeners read
		// whichever manager the latest request created.
		registrationManager = new GcmRegistrationStateManager(context);
		registerer = new PushTokenController();
		getLocalBroadcastManagerInstance(context).registerReceiver(broadcastReceiver, new IntentFilter(new IntentFilter(LOCAL_BROADCAST_KEY)));
		// The receiver must be registered before this send, because
		// LocalBroadcastManager.sendBroadcast matches only receivers registered at that moment.
		sendBroadcast(context, buildIntentOut(intent));
	}

	protected void sendBroadcast(Context context, Intent intent) {
		getLocalBroadcastManagerInstance(context).sendBroadcast(intent);
	}

	protected LocalBroadcastManager getLocalBroadcastManagerInstance(Context context) {
		return LocalBroadcastManager.getInstance(context);
	}

	protected Intent buildIntentOut(Intent intent) {
		Intent intentOut = new Intent(LOCAL_BROADCAST_KEY);
		intentOut.putExtra(HandleRegistrationTokenService.ACTION, intent.getStringExtra(HandleRegistrationTokenService.ACTION));
		intentOut.putExtra(HandleRegistrationTokenService.TOKEN, intent.getStringExtra(HandleRegistrationTokenService.TOKEN));
		intentOut.putExtra(HandleRegistrationTokenService.MSISDN, intent.getStringExtra(HandleRegistrationTokenService.MSISDN));
		// The ResultReceiver is copied as a parcelable, so a failed registration can report back
		// to the original caller.
		intentOut.putExtra(HandleRegistrationTokenService.RECEIVER, (ResultReceiver)intent.getParcelableExtra(HandleRegistrationTokenService.RECEIVER));
		return intentOut;
	}

	protected void registerOnUnregister(Context context, Intent intent) {
		VVMLog.d("VVM.HandleRegistrationTokenServiceLogic", "registerOnUnregister");
		// A request that arrives while another is pending is dropped, not queued, and the receiver
		// stays registered.
		if (hasPendingProcess()) {
			return;
		}
		String action = intent.getStringExtra(HandleRegistrationTokenService.ACTION);
		String token = intent.getStringExtra(HandleRegistrationTokenService.TOKEN);
		String msisdn = intent.getStringExtra(HandleRegistrationTokenService.MSISDN);

		// Token lookup order is the intent's token, then the saved registration id, then
		// Firebase's current token.
		if (token == null || token.isEmpty()) {
			token = registrationManager.getRegistrationId();
		}

		if (token == null || token.isEmpty()) {
			token = FirebaseInstanceId.getInstance().getToken();

			if(token == null || token.isEmpty()) {
				// With no token at all, below API level 21 the unregister success callback runs
				// directly: it clears the flag, marks manual unregistration and sends the finished
				// broadcast. On newer levels the request simply ends.
				if(Build.VERSION.SDK_INT < 21) {
					getUnRegisterPushTokenControllerListener(context, token).onSuccess();
				}
				return;
			}

			PushNotificationController pushController = new PushNotificationController(context);
			// A token that only Firebase had is pushed through a forced registration-id update
			// before being used here.
			pushController.forceRegistrationIdUpdateEvenWithSameToken();
		}

		// The flag is claimed only after a usable token is found, so the early returns above leave
		// it unchanged.
		setIsProcessPending(true);


		// Unregistering stops later local broadcasts from reaching this request; the next
		// onHandleIntent registers the receiver again.
		getLocalBroadcastManagerInstance(context).unregisterReceiver(broadcastReceiver);
		switch (action) {
			case HandleRegistrationTokenService.REGISTER_ACTION:
				VVMLog.d("VVM.HandleRegistrationTokenServiceLogic", "registerAction");
				register(context, intent, token, msisdn);
				break;
			case HandleRegistrationTokenService.UNREGISTER_ACTION:
				VVMLog.d("VVM.HandleRegistrationTokenServiceLogic", "unregisterAction");
				unregister(context, token, msisdn);
				break;
		}


	}

	protected void unregister(final Context context, final String token, String msisdn) {
		getRegisterer().unregisterPushToken(context, token, msisdn, context.getPackageName(),
				getUnRegisterPushTokenControllerListener(context, token));

	}

	protected PushTokenController.Listener getUnRegisterPushTokenControllerListener(final Context context, final String token) {
		return new PushTokenController.Listener() {
			@Override
			public void onSuccess() {
				clearPendingProcessFlag();
				VVMLog.d("VVM_GCM", "Unregistration request sent successfully! Token: " + token);

				// Sets the manual-unregister flag, which makes GcmRefreshUtil skip later token
				// refreshes.
				GcmRefreshUtil.saveAlarmUnRegistration(context);

				sendRegistrationFinishedBroadcast(context);
			}

			@Override
			public void onError(String msg) {
				clearPendingProcessFlag();
				VVMLog.e("VVM_GCM", "Error: " + msg);

				sendRegistrationFinishedBroadcast(context);
			}

			@Override
			public void onConnectionError(String msg) {
				onError(msg);
			}
		};
	}

	protected void register(Context context, Intent intent, String token, String msisdn) {

		getRegisterer().registerPushToken(context, token, msisdn, context.getPackageName(),
				getRegisterPushTokenControllerListener(context, intent, token));
	}

	protected PushTokenController.Listener getRegisterPushTokenControllerListener(final Context context, final Intent intent, final String token) {
		return new PushTokenController.Listener() {
			@Override
			public void onSuccess() {
				clearPendingProcessFlag();
				VVMLog.d("VVM_GCM", "Registration token sent successfully! Token: " + token);

				// Only success marks the token as sent and clears the manual-unregister flag,
				// which re-enables periodic refreshes.
				getRegistrationManager().saveTokenWasSent(true);
				GcmRefreshUtil.saveAlarmRegistration(context);

				sendRegistrationFinishedBroadcast(context);
			}

			@Override
			public void onError(String msg) {
				clearPendingProcessFlag();
				VVMLog.e("VVM_GCM", "Error: " + msg);

				// REPEAT_CODE tells the caller that registration failed; the finished broadcast is
				// still sent afterwards.
				if (intent.hasExtra(HandleRegistrationTokenService.RECEIVER)) {
					ResultReceiver receiver = intent.getParcelableExtra(HandleRegistrationTokenService.RECEIVER);
					if (receiver != null) {
						receiver.send(HandleRegistrationTokenService.REPEAT_CODE, null);
					}
				}

				sendRegistrationFinishedBroadcast(context);
			}

			@Override
			public void onConnectionError(String msg) {
				onError(msg);
			}
		};
	}
	protected void clearPendingProcessFlag() {
		setIsProcessPending(false);
	}

	protected void sendRegistrationFinishedBroadcast(final Context context) {
		// A global broadcast with no package set, sent after every success or error so listeners
		// know the request ended.
		context.sendBroadcast(new Intent(HandleRegistrationTokenService.REGISTRATION_FINISHED_BROADCAST));
	}

	private static boolean processIsPending;
	private static void setIsProcessPending(boolean processIsPending) {
		HandleRegistrationTokenServiceLogic.processIsPending = processIsPending;
	}
	private boolean hasPendingProcess() {
		return processIsPending;
	}
}
