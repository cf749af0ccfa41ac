/*
 * Keeps one process-wide holder for the agent's login state, call manager and configuration. The
 * first getInstance call builds it, syncs cookies and requests the configuration, whose callback
 * stores it and initialises the login state.
 */
package com.valsaro.tmoid.agent;

import android.content.Context;
import android.webkit.CookieSyncManager;

public class IAMAgentStateHolder {

    public static final String LOG_TAG = "TMO-Agent";

    /**
     * Set once by getInstance and never cleared.
     */
    private static IAMAgentStateHolder iamAgentStateHolder;
    private LoginState login_state;
    private IAMAgentCallManager call_manager;
    private Configuration configuration;

    public IAMAgentCallManager getCall_manager() {
        return call_manager;
    }

    public LoginState getLogin_state() {
        return login_state;
    }

    private IAMAgentStateHolder(Context ctx) {
        login_state = new LoginState(ctx);
        call_manager = new IAMAgentCallManager();

        CookieSyncManager.createInstance(ctx);
        CookieSyncManager.getInstance().sync();


        IAMAgentStateHolder holder = this;
        // The configuration stays null and the login state uninitialised until this callback runs.
        ConfigurationProvider.loadConfiguration(ctx, configuration -> {
            holder.configuration = configuration;
            holder.login_state.initState(configuration);
        });
    }

    /**
     * Only the first call's context is used, and later contexts are ignored.
     */
    public static synchronized IAMAgentStateHolder getInstance(Context ctx) {
        if (iamAgentStateHolder == null) {
            iamAgentStateHolder = new IAMAgentStateHolder(ctx);
        }
        return iamAgentStateHolder;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
