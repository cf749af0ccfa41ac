/*
 * Forwards each broadcast to MailService as queued work, keeping the action and extras and making
 * the intent explicit.
 */
package com.valsaro.vvm.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.service.MailService;

public class MailServiceReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {

        VVMLog.d("VVM", "MailService intent received: " + intent.getAction());
        // Pointing the intent at MailService makes it explicit before it is enqueued.
        intent.setClass(context, MailService.class);
        MailService.enqueueWork(context, intent);

    }

}
