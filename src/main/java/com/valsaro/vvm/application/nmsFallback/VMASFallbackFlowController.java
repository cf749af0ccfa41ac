/*
 * Process-wide singleton that decides whether the app runs in the fallback flow. The flag is read
 * from preferences only once the migration-ready preference is true, and it is forced on and
 * persisted on devices below Jelly Bean. Until migration is ready the flag stays false, and each
 * isFallbackFlowType call checks readiness again. A published event that needs fallback sets the
 * flag and persists it, and shouldAllowMigration returns the inverse of the flag.
 */
package com.valsaro.vvm.application.nmsFallback;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;

public class VMASFallbackFlowController {
    public static final String LOG_TAG = VMASFallbackFlowController.class.getSimpleName();
    private Context mAppContext;
    private static VMASFallbackFlowController mInstance;
    private boolean isFallbackFlowType;
    private boolean isMigratedLastInfo;
    private EventType mEventType = EventType.DEFAULT;

    private VMASFallbackFlowController(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity passed
        // in by a caller.
        mAppContext = context.getApplicationContext();
        initConfiguration();
    }

    public static VMASFallbackFlowController getInstance(Context context) {
        // Locking on the class ensures only one instance is created, even when several threads
        // make the first call at once. Later calls return that instance and ignore their context
        // argument.
        synchronized (VMASFallbackFlowController.class) {
            if (mInstance == null) {
                mInstance = new VMASFallbackFlowController(context);
            }
            return mInstance;
        }
    }

    private void initConfiguration() {
        //We are looking into VMASFallbackFlowEnabled value only if migration was done already.
        isMigratedLastInfo = Preferences.getPreferences(mAppContext).isMVVMReady();
        if (isMigratedLastInfo) {
            if (Utility.apiLevelLowerThanJellyBean()) {
                Preferences.getPreferences(mAppContext).setIsVMASFallbackFlowEnabled(true);
                //we don't want to set isFallbackFlowType=true before setting VMASFallbackFlowEnabled=true
                isFallbackFlowType = true;
            } else {
                boolean vmasFallbackFlowEnabledPreference = Preferences.getPreferences(mAppContext).isVMASFallbackFlowEnabled();
                VVMLog.v(LOG_TAG, "vmasFallbackFlowEnabledPreference from preferences: " + vmasFallbackFlowEnabledPreference);
                if (vmasFallbackFlowEnabledPreference) {

                    isFallbackFlowType = true;
                }
            }
        }
    }

    private void initConfigurationIfNeeded () {
        // Setup runs again only while the last read saw migration as not ready. Once setup records
        // readiness, this check never triggers again.
        if (!isMigratedLastInfo && Preferences.getPreferences(mAppContext).isMVVMReady()) {
            initConfiguration();
        }
    }


    public boolean isFallbackFlowType() {
        initConfigurationIfNeeded();
        return isFallbackFlowType;
    }

    /**
     * Migration to the MVVM flow is not allowed while the fallback flow is in use.
     */
    public boolean shouldAllowMigration() {
        return !isFallbackFlowType();
    }

    @VisibleForTesting
    public void setEventType(EventType eventType) {
        mEventType = eventType;
        // Events that do not need fallback, such as DEFAULT, only replace the stored type. Nothing
        // in this class ever sets the flag back to false.
        if (mEventType.isFallbackNeeded) {
            // we don't want to override Pre-defined isFallbackFlowType = true value
            isFallbackFlowType = true;
            Preferences.getPreferences(mAppContext).setIsVMASFallbackFlowEnabled(true);
        }
    }
}
