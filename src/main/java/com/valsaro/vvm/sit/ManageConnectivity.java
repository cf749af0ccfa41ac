/*
 * Asks the SIT agent to run a configure operation for a device group built from the brand and
 * locale, and reports the result to a single Listener. A request first stores the application
 * context and rewrites agent preferences, then opens a SitAgentServiceConnection. The agent calls
 * back onServiceConnected, which moves the blocking request onto the network executor. A missing
 * agent, a null response and any exception each end in listener.onError followed by a
 * device-config error broadcast.
 */
package com.valsaro.vvm.sit;

import android.content.Context;

import com.valsaro.tmoid.helperlib.AgentNotFoundException;
import com.valsaro.tmoid.helperlib.sit.ManageConnectivityResponse;
import com.valsaro.tmoid.helperlib.sit.SitAgent;
import com.valsaro.tmoid.helperlib.sit.SitAgentServiceConnection;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ManageConnectivity extends BaseIamController implements SitAgentServiceConnection.ConnectedCallback {

    private static final int OPERATION_CONFIGURE = 3;
    public static final String ANALYTICS_LOG_TAG = "VVM_Analytics";
    public static final String VVM = "VVM_";

    public interface Listener {
        void onSuccess(ManageConnectivityResponse manageConnectivityResponse);
        void onError(String message);
    }

    private String brand;

    private Listener listener;

    public ManageConnectivity(String brand) {
        this.brand = brand;
    }

    /**
     * The listener is stored before the connection is opened, so both the catch block here and the
     * later asynchronous callback can reach it. A new request replaces the previous listener.
     */
    public void requestManageConnectivity(Context context, Listener listener) {
        setContext(context);
        mockSesUrl();
        this.listener = listener;

        try {
            createAgentConnection(context);
        } catch (AgentNotFoundException e) {
            VVMLog.d("VVM", e.toString(), e);
            listener.onError("SIT Agent not found " + e.getMessage());
            notifyDeviceConfigError();
        }
    }

    protected void createAgentConnection(Context context)
            throws AgentNotFoundException {
        new SitAgentServiceConnection(context, this, SITController.MODE);
    }

    @Override
    public void onServiceConnected(SitAgentServiceConnection agentServiceConnection) {
        // The agent request does not run on the callback thread; it is queued on the shared
        // network executor.
        SynchronizedNetworkCalls.getInstance().networkIO().execute(() -> {
            onServiceConnectedInThread(agentServiceConnection);
        });
    }

    protected void onServiceConnectedInThread(SitAgentServiceConnection agentServiceConnection) {
        SitAgent agent = agentServiceConnection.getSitAgent();
        try {
            // The config provider is given the locally built group and the value it returns is
            // what the agent receives. For example, brand "acme" with locale en_US gives
            // "acme_VVM_v1_en".
            String deviceGroup = ConfigProviderManager.getInstance().getDeviceGroup(defaultDeviceGroup());
            ManageConnectivityResponse response = agent.requestManageConnectivity(OPERATION_CONFIGURE, deviceGroup);
            // Only a non-null response is logged as an analytics event with its response code, and
            // only then is onSuccess called.
            if (response != null) {
                Map<String, String> eventNameValues = new HashMap<>();
                eventNameValues.put("response code", String.valueOf(response.getResponseCode()));
                ExternalLogger.logEvent("SES Response Value", eventNameValues);
                VVMLog.d(ANALYTICS_LOG_TAG, "SES Response Value:" + response.getResponseCode());
                listener.onSuccess(response);
            } else {
                listener.onError("Unable to request manageConnectivity");
                notifyDeviceConfigError();
            }
        } catch (Exception e) {
            VVMLog.d("VVM", e.toString(), e);
            listener.onError("An error occured during requesting manageConnectivity " + e.getMessage());
            notifyDeviceConfigError();
        }
    }

    protected String defaultDeviceGroup() {
        Locale defaultLocale = defaultLocale();
        String language = defaultLocale.getLanguage();
        return brand + "_" + "VVM_v1_" + language;
    }

    protected Locale defaultLocale() {
        return Locale.getDefault();
    }
}
