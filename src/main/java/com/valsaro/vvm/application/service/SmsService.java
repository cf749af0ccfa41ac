package com.valsaro.vvm.application.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.SafeJobIntentService;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.SmsController;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.permissions.ResultListener;

/**
 * SmsService is responsible for delegating work for
 * processing a received SMS's to the
 * {@link android.support.v4.app.SafeJobIntentService} given an {@link Intent}.
 */
public class SmsService extends SafeJobIntentService {

    private static final String ACTION_PROCESS_SMS = "com.valsaro.vvm.intent.action.PROCESS_SMS";

    private static final String EXTRA_SMS = "com.valsaro.vvm.intent.extra.SMS";

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1003;

    public SmsService() {
        super();
    }

    /**
     * Enqueues the given SMS for processing by this service. If
     * the service is already performing a task this action will be queued.
     *
     * @see android.support.v4.app.SafeJobIntentService
     */
    public static void actionProcessSms(Context context, String sms) {
        Intent intent = createIntentForProcessSms(context, sms);
        // The intent carries only an action and the raw text, with no component set; enqueueWork
        // targets this class explicitly.
        SmsService.enqueueWork(context, intent);
    }

    protected static Intent createIntentForProcessSms(Context context, String sms) {
        Intent intent = new Intent(ACTION_PROCESS_SMS);
        intent.putExtra(EXTRA_SMS, sms);
        return intent;
    }

    @Override
    public void onHandleWork(final Intent intent) {
        if (null == intent) {
            return;
        }

        // The action match ignores case; any other action is logged and dropped.
        if (!ACTION_PROCESS_SMS.equalsIgnoreCase(intent.getAction())) {
            VVMLog.w("VVM_VMAS", "SmsService: Unsupported action= " + intent.getAction() + " - skipping processing...");
            return;
        }

        // Work is dropped before the SIM switch check when the stored SIM state is not ready.
        if (!Preferences.getPreferences(this).isSimStateReady()) {
            VVMLog.w("VVM_VMAS", "SmsService: SIM not ready or switched");
            return;
        }

        // Processing continues only from the listener callback; if the check reports an exception,
        // the SMS is silently discarded.
        Utility.checkSimSwitch(this, new ResultListener<Boolean>() {
            @Override
            public void onResult(final Boolean result) {
                callOnResult(intent, result);
            }

            @Override
            public void onException(final Exception e) {
                /* THIS METHOD INTENTIONALLY IS LEFT EMPTY */
            }
        });

    }

    /**
     * A true result is treated as a SIM switch: the SMS is skipped unless an MSISDN check is still
     * pending. A null result would throw on unboxing.
     */
    protected void callOnResult(final Intent intent, final Boolean result) {
        if (result && !Preferences.getPreferences(this).isMsisdnCheckNeeded()) {
            VVMLog.w("VVM_VMAS", "SmsService: SIM not ready or switched");
            return;
        }

        SmsController.processSms(this, SmsController.parseFields(intent.getStringExtra(EXTRA_SMS)));
    }

    /**
     * All callers share JOB_ID, so every SMS lands in the same job queue and is handled one at a
     * time.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SmsService.class, JOB_ID, work);
    }
}
