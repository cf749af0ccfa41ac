package com.valsaro.vvm.application.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.calleryd.CallerYd;

/**
 * Service handles requests to re-register the app to Google Cloud Messaging service.
 */
public class VVMInstanceIDListenerService extends FirebaseInstanceIdService {


    /**
     * Called when token needs to be refreshed
     */
    @Override
    public void onTokenRefresh() {
        // CallerYd is told about the new token only when it is enabled; registration below runs
        // either way.
        if (CallerYDVisbilityController.isCallerYdEnabled()) {
            CallerYd sdk = CallerYd.getInstance(getApplicationContext());
            handleFirebaseOnRefreshToken(sdk);
        }
        // Enqueue the work that registers this application with GCM.
        Intent intent = new Intent();
        // An empty intent is enough, as the work is triggered by the enqueue alone.
        GcmRegistrationService.enqueueWork(getApplicationContext(), intent);
    }

    protected void handleFirebaseOnRefreshToken(CallerYd sdk) {
        sdk.handleFirebaseOnRefreshToken();
    }
}
