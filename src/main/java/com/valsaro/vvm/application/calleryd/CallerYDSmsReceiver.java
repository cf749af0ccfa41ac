package com.valsaro.vvm.application.calleryd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.VVMLog;

/**
 * Application-wide receiver of data SMS (registered in VVM). It hands them to a CallerYD challenge
 * receiver, so the reply to a challenge is handled even when the receiver that CallerYd registered
 * for it is gone, e.g. after the process was restarted. SMS that are no challenge reply are
 * ignored by the library.
 */
public class CallerYDSmsReceiver extends BroadcastReceiver {

    private static final String TAG = "VVM_CYD";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CallerYDVisbilityController.isCallerYdEnabled()) {
            return;
        }
        VVMLog.d(TAG, "CallerYDSmsReceiver: data SMS received " + intent.getData());
        CallerYd callerYd = CallerYd.getInstance(context);
        callerYd.getSMSChallengeBroadcastReceiver(callerYd).onReceive(context, intent);
    }
}
