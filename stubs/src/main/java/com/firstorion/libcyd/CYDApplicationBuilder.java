// Local stand-in for First Orion libcyd's CYDApplicationBuilder (libcyd is not served here).
package com.firstorion.libcyd;

import android.content.Context;

/**
 * Collects the settings of the caller-ID application and builds it with
 * {@link #initializeCallerYD()}, after which {@link CYDApplication#getInstance()} returns it.
 */
public class CYDApplicationBuilder {

    private final Context context;
    private String appId;
    private String appVersion;
    private boolean phoneStateReceiver;
    private boolean firstOrionFirebase;

    public CYDApplicationBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public CYDApplicationBuilder withAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public CYDApplicationBuilder withAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public CYDApplicationBuilder withCallerYDPhoneStateReceiver() {
        this.phoneStateReceiver = true;
        return this;
    }

    public CYDApplicationBuilder withFirstOrionFirebase() {
        this.firstOrionFirebase = true;
        return this;
    }

    public CYDApplication initializeCallerYD() {
        CYDApplication application = new CYDApplication(appId, appVersion, phoneStateReceiver, firstOrionFirebase);
        CYDApplication.setInstance(application);
        if (firstOrionFirebase) {
            application.refreshExistingToken(context);
        }
        return application;
    }
}
