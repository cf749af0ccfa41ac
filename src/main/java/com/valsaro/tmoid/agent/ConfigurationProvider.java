/*
 * Loads the agent configuration synchronously and passes it to the callback on the calling thread,
 * before loadConfiguration returns.
 */
package com.valsaro.tmoid.agent;

import android.content.Context;

/**
 * Hands the agent's {@link Configuration} to a callback once it is loaded.
 */
public final class ConfigurationProvider {

    public interface Callback {
        void onConfigurationLoaded(Configuration configuration);
    }

    private ConfigurationProvider() {
    }

    public static void loadConfiguration(Context context, Callback callback) {
        callback.onConfigurationLoaded(Configuration.load(context));
    }
}
