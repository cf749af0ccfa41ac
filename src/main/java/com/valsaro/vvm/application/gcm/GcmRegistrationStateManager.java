/*
 * Keeps push registration state in the wrapped context's default SharedPreferences: the last saved
 * registration id, a flag saved alongside it, and whether the token was sent. Each save commits
 * synchronously, so a read right after sees the new value.
 */
package com.valsaro.vvm.application.gcm;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GcmRegistrationStateManager extends ContextWrapper {
    private static final String GCM_REGISTRATION_ID = "GcmRegistrationId";
    private static final String GCM_REGISTRATION_ID_FLAG = "GcmRegistrationIdFlag";
    private static final String GCM_REGISTRATION_TOKEN_SENT = "GcmRegistrationTokenSent";
    private SharedPreferences sharedPreferences;

    public GcmRegistrationStateManager(Context base) {
        super(base);
        setup();
    }

    /**
     * Called from the constructor, so a subclass override runs before the subclass's own fields
     * are initialized.
     */
    protected void setup() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public String getRegistrationId() {
        // Defaults to an empty string when nothing is stored, and callers treat that as no token.
        return sharedPreferences.getString(GCM_REGISTRATION_ID, "");
    }

    public boolean getRegistrationIdFlag() {
        return sharedPreferences.getBoolean(GCM_REGISTRATION_ID_FLAG, false);
    }

    public boolean wasTokenSent() {
        return sharedPreferences.getBoolean(GCM_REGISTRATION_TOKEN_SENT, false);
    }

    public void saveTokenWasSent(boolean tokenSent) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(GCM_REGISTRATION_TOKEN_SENT, tokenSent);
        // commit writes synchronously, and its success result is not checked.
        edit.commit();
    }

    public void saveRegistrationIdFlag(boolean sentToken) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(GCM_REGISTRATION_ID_FLAG, sentToken);
        edit.commit();
    }

    public void saveRegistrationId(String registrationId) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(GCM_REGISTRATION_ID, registrationId);
        edit.commit();
    }
}
