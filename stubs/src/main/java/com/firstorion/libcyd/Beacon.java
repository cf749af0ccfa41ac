// Local stand-in for First Orion libcyd's Beacon (libcyd is not served here).
package com.firstorion.libcyd;

import android.content.Context;
import android.util.Log;

/**
 * Usage beacons (event id, optional status code). The stand-in only writes them to the device
 * log; nothing is sent off the device.
 */
public final class Beacon {

    private static final String TAG = "CYDStandIn";

    private Beacon() {
    }

    public static void sendEvent(int eventId, Context context) {
        Log.d(TAG, "beacon " + eventId + " (kept local)");
    }

    public static void sendEvent(int eventId, int statusCode, Context context) {
        Log.d(TAG, "beacon " + eventId + " status " + statusCode + " (kept local)");
    }
}
