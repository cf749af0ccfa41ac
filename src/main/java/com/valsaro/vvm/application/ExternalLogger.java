/*
 * Forwards analytics events and session setup to the Splunk Mint library, but only in the
 * "logging" build flavor. In every other flavor each method returns without doing anything. The
 * session start and end methods have empty bodies, so they do nothing in any flavor.
 */
package com.valsaro.vvm.application;

import android.app.Application;
import android.content.Context;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates all external log
 */
public class ExternalLogger {
    // Flurry
    private final static boolean FLURRY_LOG_ON = false;


    // Mint
    private final static boolean SPLUNK_MINT_LOG_ON = true;
    private final static String HEC_MINT_endpoint_URL = "https://splk-hec.example:8088/services/collector/mint";
    private final static String SPLUNK_HEC_TOKEN = "YOUR_SPLUNK_HEC_TOKEN";


    public static void onStartSession(Context context, final String apiKey) {
    }


    public static void onEndSession(Context context) {
    }


    public static void logEvent(String eventId) {
        if (splunkMintLoggingEnabled()) {
            Mint.logEvent(eventId);
        }
    }


    public static void logEvent(String eventId, Map<String, String> keysAndValues) {
        if (splunkMintLoggingEnabled()) {
            // Copies the String map into a HashMap<String, Object>, because Java generics do not
            // let a Map<String, String> be passed where that type is required. Every keyed event
            // is sent at Debug level.
            HashMap<String, Object> tempMap = new HashMap<>();
            tempMap.putAll(keysAndValues);
            Mint.logEvent(eventId, MintLogLevel.Debug, tempMap);
        }
    }


    public static void enableDebugLog() {
        if (splunkMintLoggingEnabled()) {
            Mint.enableDebugLog();
        }
    }


    public static void initAndStartSessionHEC(Application app) {
        if (splunkMintLoggingEnabled()) {
            Mint.initAndStartSessionHEC(app, HEC_MINT_endpoint_URL,
                    SPLUNK_HEC_TOKEN);
        }
    }


    /**
     * Splunk Mint logging is enabled only for the "logging" build flavor.
     */

    private static boolean splunkMintLoggingEnabled() {
        // Checked on every call. Any flavor name other than "logging" turns off all forwarding.
        return (BuildConfig.FLAVOR.equals("logging") ? true : false);
    }
}
