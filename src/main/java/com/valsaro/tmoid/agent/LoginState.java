/*
 * Remembers which SES server URL the stored sign-in state belongs to, in a private preferences
 * file.
 */
package com.valsaro.tmoid.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Sign-in state of the agent, kept in its own preferences file. A sign-in belongs to the server
 * it was made with: {@link #initState(Configuration)} forgets it when the configured server
 * changed.
 */
public class LoginState {

    private static final String PREFERENCES_FILE = "com.valsaro.tmoid.agent.login_state";
    private static final String KEY_SERVER = "server";

    private final SharedPreferences preferences;

    public LoginState(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public void initState(Configuration configuration) {
        String server = configuration != null ? configuration.getSesUrl() : null;
        // TextUtils.equals treats two nulls as equal, so with no URL configured and none stored,
        // nothing is written.
        if (!TextUtils.equals(server, preferences.getString(KEY_SERVER, null))) {
            // clear() drops every key in the file before the new server is stored, and apply()
            // writes in the background. For example, with server A stored and B configured, only
            // server=B remains.
            preferences.edit().clear().putString(KEY_SERVER, server).apply();
        }
    }
}
