/*
 * Job service that receives register and unregister requests and hands each intent, with the
 * application context, to the shared HandleRegistrationTokenServiceLogic singleton. Its constants
 * name the intent extras, the two actions, the completion broadcast and the result code.
 */
package com.valsaro.vvm.application.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.SafeJobIntentService;

import com.valsaro.vvm.application.VVMLog;

public class HandleRegistrationTokenService extends SafeJobIntentService {
	static final int JOB_ID = 1001;

	public static final String ACTION = "action";
	public static final String TOKEN = "token";
	public static final String MSISDN = "msisdn";
	public static final String RECEIVER = "receiver";

	public static final String REGISTRATION_FINISHED_BROADCAST = "RegistrationFinishedBroadcast";

	public static final String REGISTER_ACTION = "register";
	public static final String UNREGISTER_ACTION = "unregister";
	/**
	 * Sent with a null bundle to the caller's ResultReceiver when registration fails.
	 */
	public static final int REPEAT_CODE = 0;

	@Override
	protected void onHandleWork(Intent intent) {
		VVMLog.d("VVM.HandleRegistrationTokenService", "onHandleWork");
		HandleRegistrationTokenServiceLogic.getInstance().onHandleIntent(intent, getApplicationContext());
	}

	public static void enqueueWork(Context context, Intent work) {
		VVMLog.d("VVM.HandleRegistrationTokenService", "enqueueWork");
		enqueueWork(context, HandleRegistrationTokenService.class, JOB_ID, work);
	}
}
