/*
 * Registers and unregisters the app's dynamic broadcast receivers against a Context, keeping at
 * most one instance per receiver class in a static map. Each register method creates its receiver
 * on first use and reuses it afterwards. That way the object passed to unregisterReceiver is the
 * same one that was registered. Instances stay in the map after unregistering and are reused on
 * the next registration.
 */
package com.valsaro.vvm.application;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.valsaro.vvm.application.audio.BluetoothHeadsetConnectionStateReceiver;
import com.valsaro.vvm.application.gcm.PushNotificationReceiver;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;
import com.valsaro.vvm.application.service.SmsReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * A registry of all registered receivers.  Prevents multiple extra instances of receivers being instantiated.
 */
class ReceiverController  {

	/**
	 * Keyed by receiver class. Entries are added on first registration and never removed.
	 */
	private static final Map<Class<? extends BroadcastReceiver>, BroadcastReceiver> RECEIVERS =
			new HashMap<Class<? extends BroadcastReceiver>, BroadcastReceiver>();

	/**
	 * If true, registers the sms receiver.  Else, disables the sms receiver.
	 * @param context the context
	 * @param in true to register, false to disable
	 */
	static void setSmsReceiverEnabled(Context context, boolean in) {
		if (in){
			registerSmsReceiver(context);
		}else{
			unregisterSmsReceiver(context);
		}
	}

	static void registerSmsReceiver(Context context) {
		VVMLog.d("VVM", "Register SmsReceiver");
		// Matches DATA_SMS_RECEIVED broadcasts with scheme "sms", host "localhost" and port
		// "1808". Only data messages aimed at that port reach SmsReceiver.
		IntentFilter mIntentFilter =
			new IntentFilter("android.intent.action.DATA_SMS_RECEIVED");
		mIntentFilter.addDataScheme("sms");
		mIntentFilter.addDataAuthority("localhost", "1808");
		// Unregistered first: registered twice, it would receive each SMS twice.
		unregister(context, SmsReceiver.class);
		// Creates the receiver once, so later calls reuse the same instance. This is what lets the
		// unregister step above undo the previous registration of that exact object.
		if (!RECEIVERS.containsKey(SmsReceiver.class)){
			RECEIVERS.put(SmsReceiver.class, new SmsReceiver());
		}
		context.registerReceiver(RECEIVERS.get(SmsReceiver.class), mIntentFilter);
	}

	static void unregisterSmsReceiver(Context context) {
		VVMLog.d("VVM", "Unregister SmsReceiver");
		unregister(context, SmsReceiver.class);
	}

	/**
	 * Does nothing for a class never registered here. For a known class, any exception from
	 * unregisterReceiver, such as Android's error for a receiver that is not currently registered,
	 * is logged and swallowed. As a result, unregistering twice does not throw.
	 */
	private static void unregister(Context context, Class clazz){
		if (RECEIVERS.containsKey(clazz)) {
			try {
				context.unregisterReceiver(RECEIVERS.get(clazz));
			} catch (Exception e) {
				VVMLog.w("VVM", "Unregister failed: " + clazz.getName() + ", exception: "
						+ e.getMessage(), e);
			}
		}
	}

	static void registerBluetoothHeadsetConnectionStateReceiver(Context context)
	{
		VVMLog.d("VVM", "Register BluetoothHeadsetConnectionStateReceiver");
		if (!RECEIVERS.containsKey(BluetoothHeadsetConnectionStateReceiver.class)){
			RECEIVERS.put(BluetoothHeadsetConnectionStateReceiver.class, new BluetoothHeadsetConnectionStateReceiver());
		}
		// No unregister step precedes this call, unlike registerSmsReceiver.
		context.registerReceiver(RECEIVERS.get(BluetoothHeadsetConnectionStateReceiver.class), new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
	}

	static void unregisterBluetoothHeadsetConnectionStateReceiver(Context context)
	{
		VVMLog.d("VVM", "Unregister BluetoothHeadsetConnectionStateReceiver");
		unregister(context, BluetoothHeadsetConnectionStateReceiver.class);
	}

	static void registerMailServiceReceiver(Context context) {
		VVMLog.d("VVM", "Register MailServiceReceiver");

		if (!RECEIVERS.containsKey(MailServiceReceiver.class)){
			RECEIVERS.put(MailServiceReceiver.class,  new MailServiceReceiver());
		}

		// One registerReceiver call per action, each with its own single-action filter, all on the
		// same receiver instance: 19 registrations in total.
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.CHECK_MIGRATION_STATUS"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.REQUEST_CONFIGURATION"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.TRIAL_IS_ENDING"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.ACTIVATE_VVM"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.CHECK_USER_STATUS"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.CHECK_USER_STATUS_RETRY"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.GET_VM2E_STATUS"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.GET_VM2E_STATUS_RETRY"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.PUT_VM2E_STATUS"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.SMS_RESPONSE_TIMEOUT"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.SYNC_SOLICITOR"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.SYNC_INBOX_AFTER_MISSED_CALL"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.PRINT_GCM_TOKEN"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.intent.action.ACTION_RETRY_CALLERYD_CHALLENGE"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.EXTRA_SKIP_TRIAL_SUBSCRIPTION"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.EXTRA_VM2E_ENABLEMENT_STATUS"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.EXTRA_VM2E_ADDRESSES"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class),
				new IntentFilter("com.valsaro.vvm.EXTRA_ACTIVATE_WHEN_NOT_MIGRATED"));
		context.registerReceiver(RECEIVERS.get(MailServiceReceiver.class), 
				new IntentFilter("com.valsaro.vvm.intent.action.RESET_NEW_MESSAGES_COUNTER"));
	}

	static void unregisterMailServiceReceiver(Context context) {
		VVMLog.d("VVM", "Unregister MailServiceReceiver");
		// Context.unregisterReceiver drops every filter registered for that receiver object, so
		// this single call undoes all 19 registrations above.
		unregister(context, MailServiceReceiver.class);
	}

	static void registerPushNotificationReceiver(Context context)
	{
		VVMLog.d("VVM", "Register PushNotificationReceiver");
		// Same create-once pattern as the other receivers, with a filter that matches one
		// app-defined action.
		if (!RECEIVERS.containsKey(PushNotificationReceiver.class)){
			RECEIVERS.put(PushNotificationReceiver.class, new PushNotificationReceiver());
		}
		context.registerReceiver(RECEIVERS.get(PushNotificationReceiver.class), new IntentFilter("com.valsaro.vvm.application.gcm.PushNotificationBroadcast"));
	}

	static void unregisterPushNotificationReceiver(Context context)
	{
		VVMLog.d("VVM", "Unregister PushNotificationReceiver");
		unregister(context, PushNotificationReceiver.class);
	}

}
