// Local stand-in for AppDynamics' Instrumentation (the AppDynamics runtime is not served here).
package com.appdynamics.eumagent.runtime;

import android.util.Log;

/**
 * Starts the (local) agent. The stand-in keeps the configuration in memory and reports nothing
 * off the device.
 */
public final class Instrumentation {

    private static final String TAG = "AppDynamicsStandIn";

    private static volatile AgentConfiguration sConfiguration;

    private Instrumentation() {
    }

    public static void start(AgentConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration is required");
        }
        sConfiguration = configuration;
        if (configuration.getLoggingLevel() > 0) {
            Log.d(TAG, "agent started locally for app key " + configuration.getAppKey()
                    + "; nothing is reported");
        }
    }
}
