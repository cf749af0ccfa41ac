/*
 * Holds the agent's two settings, the SES server URL and the device agent string. load() reads
 * them from a private preferences file that the integrating application fills. An instance is a
 * snapshot: later writes to the file do not change a Configuration that was already built.
 */
package com.valsaro.tmoid.agent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the sign-in agent. They live in the shared preferences file
 * {@link #PREFERENCES_FILE}, where the integrating application writes the server addresses
 * before it connects to the agent.
 */
public class Configuration {

    public static final String PREFERENCES_FILE = "com.valsaro.tmoid.agent.configuration";

    /** URL of the SES (SIT) server. */
    public static final String KEY_SES_URL = "ses.url";
    /** Name and version of the device agent, as "name/version". */
    public static final String KEY_DEVICE_AGENT = "device.agent";

    private final String sesUrl;
    private final String deviceAgent;

    public Configuration(String sesUrl, String deviceAgent) {
        this.sesUrl = sesUrl;
        this.deviceAgent = deviceAgent;
    }

    /**
     * Reads the configuration as it is stored now.
     */
    public static Configuration load(Context context) {
        // Both values are null until the application stores them. LoginState and Utils.UserInfo
        // accept a null here.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return new Configuration(preferences.getString(KEY_SES_URL, null),
                preferences.getString(KEY_DEVICE_AGENT, null));
    }

    public String getSesUrl() {
        return sesUrl;
    }

    public String getDeviceAgent() {
        return deviceAgent;
    }
}
