/*
 * Logs a beacon event with its ID and optional status code in hex, then hands both to the
 * library's Beacon.sendEvent.
 */
package com.valsaro.vvm.application.calleryd;

import android.content.Context;

import com.firstorion.libcyd.Beacon;
import com.valsaro.vvm.application.VVMLog;

public class CallerYdBeaconSender {

    private static final String TAG = CallerYdBeaconSender.class.getSimpleName();

    public static void send(int calleryd_vvm_event_id, Context context) {
        VVMLog.d(TAG, "Sending Beacon EventID: " + String.format("0x%03X", calleryd_vvm_event_id));
        Beacon.sendEvent(calleryd_vvm_event_id, context);
    }

    public static void send(int calleryd_vvm_event_id, int statusCode, Context context) {
        // %03X pads to three uppercase hex digits and %02X to two, so status 5 logs as 0x05.
        VVMLog.d(TAG, "Sending Beacon EventID: " + String.format("0x%03X", calleryd_vvm_event_id) + " statusCode: " + String.format("0x%02X", statusCode));
        Beacon.sendEvent(calleryd_vvm_event_id, statusCode, context);
    }
}
