/*
 * Central receiver for system events and actions sent from the app's notifications. Low storage
 * turns sync off, stores the state and posts a persistent notification. Storage recovery reverses
 * all three. A connectivity change runs pending commands when the device is ready to sync, unless
 * a SIM switch is detected. The call, SMS, listen and view actions run only when no SIM switch is
 * stored in preferences, and each one closes the system dialogs after acting.
 */
package com.gardeza.service.vvm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.activity.MessageViewActivity;
import com.gardeza.service.vvm.activity.VoicemailsUtility;
import com.gardeza.service.vvm.activity.setup.WelcomeActivity;
import com.gardeza.service.vvm.connectivity.Connectivity;
import com.gardeza.service.vvm.connectivity.ConnectivityWithOldAPI;

public class GeneralReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (VVM.DEBUG)
			Log.d("VVM", "GeneralReceiver::onReceive(): " + intent.getAction().toString());
		if (intent != null)
			intent.setClass(context, MailService.class);
		if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
			VVM.setSyncEnabled(context, false);
			Preferences.getPreferences(context).setStorageOk(false);
			NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				// Notification id 2 is shared with the storage-ok branch, which cancels it.
				// Tapping it clears the back stack down to WelcomeActivity and passes the
				// memory-full extra.
				Notification notif = new Notification(android.R.drawable.stat_sys_warning,
						context.getString(R.string.notification_storage_full_title), System.currentTimeMillis());
				Intent i = new Intent(context, WelcomeActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("com.valsaro.vvm.intent.extra.MEMORY_FULL", true);
				PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
				notif.setLatestEventInfo(context, context.getString(R.string.notification_storage_full_title),
						context.getString(R.string.notification_storage_full_message), pi);
				// FLAG_NO_CLEAR keeps the warning until storage recovers.
				notif.flags = notif.flags | Notification.FLAG_NO_CLEAR;
				notifMgr.notify(2, notif);
			} catch (Resources.NotFoundException e) {
				if (VVM.DEBUG)
					Log.e("VVM", e.getMessage());
			}
		} else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
			VVM.setSyncEnabled(context, true);
			Preferences.getPreferences(context).setStorageOk(true);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			if (VVM.DEBUG) {
				NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				Log.d("VVM", "network info:" + networkInfo);
			}
			if (!Utility.checkSimSwitch(context)) {
				Connectivity connectivity = Connectivity.getInstance(context);
				boolean networkAvailable = connectivity.isMobileNetworkConnected();
				boolean ready = connectivity.isReadyToSync();
				if (ready) {
					// Notification 3 is cancelled only for the old-API connectivity type, and only
					// when mobile data is connected.
					if (connectivity instanceof ConnectivityWithOldAPI && networkAvailable)
						((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
								.cancel(3);
					if (VVM.DEBUG)
						Log.d("VVM", "Ready to sync...");
					MailService.runPendingCommands(context);
				}
				// Availability is stored even when not ready. Pending SMS commands run on every
				// connectivity change once no SIM switch is detected.
				Preferences.getPreferences(context).setNetworkAvailable(ready);
				MailService.runPendingSmsCommands(context);
			}
		} else if (!Preferences.getPreferences(context).isSimSwitch()) {
			if ("com.valsaro.vvm.intent.action.CALL".equals(intent.getAction()))
				onHandleIntentActionCall(context, intent.getStringExtra("com.valsaro.vvm.EXTRA_PHONE_NUMBER"));
			else if ("com.valsaro.vvm.intent.action.SMS".equals(intent.getAction()))
				onHandleIntentActionSMS(context, intent.getStringExtra("com.valsaro.vvm.EXTRA_PHONE_NUMBER"));
			else if ("com.valsaro.vvm.intent.action.LISTEN".equals(intent.getAction()))
				onHandleIntentActionListen(context, intent.getLongExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", -1L));
			else if ("com.valsaro.vvm.intent.action.VIEW".equals(intent.getAction()))
				onHandleIntentActionViewMessage(context, intent.getLongExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", -1L));
		}
	}

	/**
	 * Does nothing below API 16. A ready default account with the welcome message already shown
	 * opens the message with autoplay on a synthesized back stack. Otherwise WelcomeActivity opens
	 * instead.
	 */
	private void onHandleIntentActionListen(Context context, Long messageId) {
		if (Build.VERSION.SDK_INT >= 16)
		{
			Intent intent = new Intent();
			// The receiver context has no task, so every launch needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Preferences prefs = Preferences.getPreferences(context);
			Account account = prefs.getDefaultAccount();
			if (account != null && account.isReadyUser() && prefs.isWelcomeMessageShown()) {
				intent.setClass(context, MessageViewActivity.class);
				intent.setAction("com.valsaro.vvm.intent.action.LISTEN");
				intent.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", messageId);
				intent.putExtra("com.valsaro.vvm.intent.extra.FROM_NOTIF", true);
				intent.putExtra("com.valsaro.vvm.intent.extra.AUTO_PLAY", true);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				// The parent stack makes Back from the message screen lead to its declared parent
				// activity instead of leaving the app.
				stackBuilder.addParentStack(MessageViewActivity.class);
				stackBuilder.addNextIntent(intent);
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					resultPendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			} else {
				intent.setClass(context, WelcomeActivity.class);
				context.startActivity(intent);
			}
			// Closes the notification shade so that the launched screen is visible.
			Intent in = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.sendBroadcast(in);
		}
	}

	/**
	 * Places the call directly with ACTION_CALL to a tel: URI built from the extra, then records
	 * an analytics event.
	 */
	private void onHandleIntentActionCall(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		Intent in = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.sendBroadcast(in);
		Log.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Call from Actionable Notification");
		FlurryAgent.logEvent("Call from Actionable Notification");
	}

	private void onHandleIntentActionSMS(Context context, String phone) {
		// Hands the reply to VoicemailsUtility, then closes the shade and records an analytics
		// event.
		VoicemailsUtility.sendMessageBack(context, phone);
		Intent in = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.sendBroadcast(in);
		Log.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Message from Actionable Notification");
		FlurryAgent.logEvent("Message from Actionable Notification");
	}

	/**
	 * Same flow as the listen action, but with the VIEW action and no autoplay extra.
	 */
	private void onHandleIntentActionViewMessage(Context context, long messageId) {
		if (Build.VERSION.SDK_INT >= 16) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Preferences prefs = Preferences.getPreferences(context);
			Account account = prefs.getDefaultAccount();
			if (account != null && account.isReadyUser() && prefs.isWelcomeMessageShown()) {
				intent.setClass(context, MessageViewActivity.class);
				intent.setAction("com.valsaro.vvm.intent.action.VIEW");
				intent.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", messageId);
				intent.putExtra("com.valsaro.vvm.intent.extra.FROM_NOTIF", true);
				TaskStackBuilder resultStackBuilder = TaskStackBuilder.create(context);
				resultStackBuilder.addParentStack(MessageViewActivity.class);
				resultStackBuilder.addNextIntent(intent);
				PendingIntent resultPendingIntent = resultStackBuilder.getPendingIntent(0, Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					resultPendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			} else {
				intent.setClass(context, WelcomeActivity.class);
				context.startActivity(intent);
			}
			Intent in = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.sendBroadcast(in);
		}
	}
}
