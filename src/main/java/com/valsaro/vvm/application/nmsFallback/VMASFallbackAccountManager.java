/*
 * Account manager for the fallback flow that keeps the inherited behaviour but makes the two
 * voicemail-to-email REST operations no-ops. The put reports failure to its completion callback
 * and returns false, and the get only logs.
 */
package com.valsaro.vvm.application.nmsFallback;

import android.content.Context;

import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;

import java.util.ArrayList;

public class VMASFallbackAccountManager extends AccountManager {

    private static final String TAG = VMASFallbackAccountManager.class.getSimpleName();


    public VMASFallbackAccountManager(Context context) {
        super(context);
    }

    @Override
    protected void activate() {
        super.activate();
    }

    @Override
    public boolean putVM2EmailStatus(boolean bIsVM2EActive, ArrayList<String> emailList) {
        VVMLog.d(TAG, "putVM2EmailStatus");
        // With the subscription feature off, the method returns false without calling the
        // completion callback.
        if (!VVM.VM2E_SUBSCRIPTION_ENABLED) {
            VVMLog.d(TAG, "Rejected! VM2E subscription is disabled!");
            return false;
        }

        // ignore REST API call during Fallback flow
        VVMLog.d(TAG, "VM2E access during fallback-flow. Ignore REST API call.");
        // Fires the completion callback with failure and a null result, so a listener waiting on
        // the put still hears back even though no request was sent.
        onPutVM2EmailStatusCompleted(false, null);

        return false;
    }

    @Override
    public void requestGetVM2EmailStatus(boolean reportErrorToContainer) {

        VVMLog.d(TAG, "requestGetVM2EmailStatus: isRetry: " + reportErrorToContainer);

        // Both branches send nothing. They differ only in which message is logged.
        if (!VVM.VM2E_SUBSCRIPTION_ENABLED) {
            VVMLog.d(TAG, "Rejected! VM2E subscription is disabled!");
            return ;
        }

        // ignore REST API call during Fallback flow
        VVMLog.d(TAG, "VM2E access during fallback-flow. Ignore REST API call.");
    }
}
