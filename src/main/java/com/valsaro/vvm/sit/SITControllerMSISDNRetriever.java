/*
 * Asks the SIT agent for the MSISDN alone, without requesting a Session Instance Token.
 * requestMSISDN stores the listener and starts the agent connection inherited from SITController;
 * the agent then calls back into the overridden onServiceConnected. That override skips the
 * parent's analytics counters and token request. It also only reports the number through
 * listener.onMsisdn, which is called inside retrieveMsisdnDataFromServer.
 */
package com.valsaro.vvm.sit;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.valsaro.tmoid.helperlib.sit.SitAgent;
import com.valsaro.tmoid.helperlib.sit.SitAgentServiceConnection;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandInfo;

/**
 * SIT Controller variant that interacts with the SIT agent to obtain the MSISDN only,
 * without requesting a Session Instance Token.
 */
public class SITControllerMSISDNRetriever extends SITController {

    private static final String TAG = "SITControllerMSISDNRetriever";

    public SITControllerMSISDNRetriever(Context context, BrandInfo brandInfo) {
        super(context, brandInfo);
        setContext(context);
        setBrandInfo(brandInfo);
        mockSesUrl();
    }
    
    /**
     * Send request to SES to retrieve MSISDN.
     * @see SitAgentServiceConnection.ConnectedCallback#onServiceConnected(SitAgentServiceConnection)
     */
    public void requestMSISDN(@Nullable Activity activity,
                              final SITController.Listener listener) {
        // The listener must be set before connecting, because the callback reports through this
        // inherited field.
        this.listener = listener;
        callSitAgentConnection(activity);
    }

    @Override
    public void onServiceConnected(SitAgentServiceConnection sitAgentServiceConnection) {
        // The task is queued on the shared single-thread executor, so it runs after any network
        // call already submitted.
        SynchronizedNetworkCalls.getInstance().networkIO().execute(() -> {
            try {
                VVMLog.d(TAG, "Successfully connected to SES server!");
                SitAgent sitAgent = sitAgentServiceConnection.getSitAgent();
                try {
                    VVMLog.d(TAG,"retrieveMsisdnDataFromServer(sitAgent)");
                    // The returned data is ignored; the listener receives the MSISDN only when it
                    // is non-empty.
                    retrieveMsisdnDataFromServer(sitAgent);
                }catch (Exception e){
                    VVMLog.e(TAG,"exception in getFingerprint(sitAgent). Retrying.");
    // The retry sleeps on the executor thread and reconnects with no activity. The count is static
    // and shared with SITController, so once it reaches five the failure is only logged.
    callSitAgentConnectionRetry();
                }

            } catch (Exception e) {
                // This is reached when getSitAgent throws.
                VVMLog.e(TAG, "Exception occurred while requesting MSISDN: " + e.getMessage());
                listener.onError(e.getMessage());
                notifySitError();

            } finally {
                // clean up
                sitAgentServiceConnection.finishService(context);
            }
        });
    }
}
