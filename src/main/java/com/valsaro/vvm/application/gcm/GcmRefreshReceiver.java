/*
 * Handles the repeating refresh alarm's broadcast by forcing a push registration update, which is
 * skipped after a manual unregistration.
 */
package com.valsaro.vvm.application.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmRefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GcmRefreshUtil.forceRegistrationUpdate(context);
    }

}
