/*
 * Responds to any broadcast it receives, without checking the action, by reading the SIM state
 * directly. When the SIM is ready and the asynchronous check finds no SIM switch, it requests an
 * inbox sync and forces a GCM registration update, but only if an activated account exists.
 */
package com.valsaro.vvm.application.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.gcm.GcmRefreshUtil;
import com.valsaro.vvm.application.permissions.ResultListener;

public class SimSwapReceiver extends BroadcastReceiver {

    private static final String TAG = SimSwapReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any other SIM state, such as absent or locked, does nothing.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            VVMLog.d(TAG, "Sim card state ready. Checking sim switch status..");
            Utility.checkSimSwitch(context, new ResultListener<Boolean>() {
                @Override
                public void onResult(Boolean isSimSwitched) {
                    if (!isSimSwitched) {
                        callSyncAndGcmRefresh(context);
                    }
                }

                @Override
                public void onException(Exception e) {

                }
            });
        }
    }

    protected void callSyncAndGcmRefresh(Context context){
        // Without an existing, activated account, neither the sync nor the registration refresh
        // happens.
        if (Account.isAccountExistsAndActivated(context)) {
            MailService.actionSyncInbox(context, null);
            GcmRefreshUtil.forceRegistrationUpdate(context);
        }
    }
}
