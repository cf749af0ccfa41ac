/*
 * Background service that validates and processes incoming SMS text. Callers start it through
 * actionProcessSms, which wraps the text in a PROCESS_SMS intent. The service ignores any other
 * action and any SMS that arrives while the SIM is not ready. It hands the text to SmsController
 * for parsing and then processing.
 */
package com.gardeza.service.vvm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.SmsController;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.sms.SmsProperties;

public class SmsService extends Service {
	public static void actionProcessSms(Context context, String sms) {
		Intent i = new Intent("com.valsaro.vvm.intent.action.PROCESS_SMS");
		i.setClass(context, SmsService.class);
		i.putExtra("com.valsaro.vvm.intent.extra.SMS", sms);
		context.startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			if (!"com.valsaro.vvm.intent.action.PROCESS_SMS".equalsIgnoreCase(intent.getAction())) {
				Log.w("VVM", "SmsService: Unsupported action= " + intent.getAction() + " - skipping processing...");
			} else {
				// After a SIM switch, an SMS is processed only while an MSISDN check is still
				// pending.
				if (!Preferences.getPreferences(this).isSimStateReady()
						|| (Utility.checkSimSwitch(this) && !Preferences.getPreferences(this).isMsisdnCheckNeeded())) {
					Log.w("VVM", "SmsService: SIM not ready or switched");
				} else {
					// Parsing and processing run on the service's main thread.
					SmsProperties smsProperties = SmsController.parseFields(intent.getStringExtra("com.valsaro.vvm.intent.extra.SMS"));
					SmsController.processSms(this, smsProperties);
				}
			}
		}
	}
}
