// Local stand-in for Splunk Mint's Mint (the Splunk Mint SDK is not served here).
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * Crash and event reporter. The stand-in sends nothing anywhere: the HEC endpoint and token are
 * only kept, and events go to the device log when debug logging is on and a session is running.
 */
public final class Mint {

    private static final String TAG = "MintStandIn";

    private static volatile boolean sDebugLog;
    private static volatile boolean sSessionStarted;

    private Mint() {
    }

    public static void enableDebugLog() {
        sDebugLog = true;
    }

    public static void initAndStartSessionHEC(Application application, String hecEndpointUrl, String hecToken) {
        // Only sets a flag; Splunk Mint starts a session that sends crashes and events to the HEC
        // endpoint.
        sSessionStarted = true;
        if (sDebugLog) {
            Log.d(TAG, "session started locally (endpoint " + hecEndpointUrl + " is not contacted)");
        }
    }

    public static void logEvent(String eventName) {
        if (sSessionStarted && sDebugLog) {
            Log.d(TAG, "event: " + eventName);
        }
    }

    public static void logEvent(String eventName, MintLogLevel level, Map<String, Object> data) {
        if (sSessionStarted && sDebugLog) {
            Log.d(TAG, "event [" + level + "]: " + eventName + " " + data);
        }
    }
}
