/*
 * Registers or unregisters a push token with the SIT agent and reports the outcome through a
 * Listener and app-wide broadcasts. Each public call stores its arguments and the operation flag
 * in fields, rewrites agent preferences, then opens a SitAgentServiceConnection. The connection
 * callback queues onConnection on the network executor, which reads those fields only when it
 * runs. A second call before that task runs therefore replaces the token, flag and listener of the
 * first. Every outcome except a plain false result logs an SES response-code analytics event, and
 * the agent service is finished on every path.
 */
package com.valsaro.vvm.sit;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valsaro.tmoid.helperlib.AgentNotFoundException;
import com.valsaro.tmoid.helperlib.sit.SitAgent;
import com.valsaro.tmoid.helperlib.sit.SitAgentServiceConnection;
import com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller to handle push token registration and unregistration
 */
public class PushTokenController extends BaseIamController implements SitAgentServiceConnection.ConnectedCallback {

    protected static final int REGISTER_PUSH_TOKEN = 0;
    protected static final int UNREGISTER_PUSH_TOKEN = 1;
    public static final String ANALYTICS_LOG_TAG = "VVM_Analytics";

    /**
     * These are the codes logged as the response code. -1 is used when no server code exists, and
     * the two AKA codes suppress the connection-problems broadcast.
     */
    public static final int SES_SUCCESS_CODE = 1000;
    public static final int SES_UNDEFINED_ERROR_CODE = -1;
    public static final int SES_CODE_AKA_AUTHENTICATION_FAILED = 1004;
    public static final int SES_UNDEFINED_EXCEPTION_CODE = -1;
    public static final int SES_CODE_AKA_AUTH_FAILED = 1006;

    private static final String TAG = "PushTokenController";

    /**
     * Listener results from push token registration and unregistration
     */
    public interface Listener extends BaseListener {
        void onSuccess();
    }

    private String token;
    private String msisdn;
    private String clientId;
    private String packageName;
    private Listener listener;
    private int tokenFlag;

    public void registerPushToken(Context context, String token, String msisdn, String clientId, Listener listener) {
        setContext(context);
        mockSesUrl();
        this.token = token;
        this.msisdn = msisdn;
        this.clientId = clientId;
        // The client id is also sent to the agent as the package name.
        this.packageName = clientId;
        this.tokenFlag = REGISTER_PUSH_TOKEN;
        this.listener = listener;

        VVMLog.d("VVM.PushTokenController", "registeringPushToken");
        connectToService(context);
    }

    public void unregisterPushToken(Context context, String token, String msisdn, String clientId, Listener listener) {
        setContext(context);
        mockSesUrl();
        this.token = token;
        this.msisdn = msisdn;
        this.clientId = clientId;
        this.packageName = clientId;
        this.tokenFlag = UNREGISTER_PUSH_TOKEN;
        this.listener = listener;

        VVMLog.d("VVM.PushTokenController", "unregisteringPushToken");
        connectToService(context);
    }

    /**
     * Only a missing agent is handled here: the listener gets onError and a push-token error is
     * broadcast.
     */
    private void connectToService(Context context) {
        try {
            VVMLog.d("VVM.PushTokenController", "connectingToService");
            getSitAgentServiceConnection(context);
        } catch (AgentNotFoundException e) {
            VVMLog.d("VVM.PushTokenController", e.toString(), e);
            listener.onError("SIT Agent not found " + e.getMessage());
            notifyManagePushTokenError();
        }
    }

    @NonNull
    SitAgentServiceConnection getSitAgentServiceConnection(Context context) throws AgentNotFoundException {
        VVMLog.d("VVM.PushTokenController", "getSitAgentServiceConnection");

        return new SitAgentServiceConnection(context, this, SITController.MODE);
    }

    @Override
    public void onServiceConnected(SitAgentServiceConnection agentServiceConnection) {
        // The lambda reads the listener field when it runs, not when the connection arrives.
        SynchronizedNetworkCalls.getInstance().networkIO().execute(() -> {
            onConnection(listener, agentServiceConnection);
        });
    }

    void onConnection(Listener listener, SitAgentServiceConnection agentServiceConnection) {
        SitAgent agent = agentServiceConnection.getSitAgent();
        // Any flag other than REGISTER_PUSH_TOKEN is described as "unregister" in error messages.
        String operation = tokenFlag == REGISTER_PUSH_TOKEN ? "register" : "unregister";
        try {
            String service = ConfigProviderManager.getInstance().getServiceName("vvm");
            VVMLog.d(TAG, "Using service name: " + service);
            // The stored flag value (0 or 1) is passed straight through as the operation, and the
            // trailing null and true are fixed arguments.
            boolean success = agent.managePushToken(service, msisdn, tokenFlag, token, packageName, clientId, null, true);
            Map<String, String> eventNameValues = new HashMap<>();
            if (success) {
                eventNameValues.put("response code", String.valueOf(SES_SUCCESS_CODE));
                ExternalLogger.logEvent("SES Response Value", eventNameValues);
                VVMLog.d(ANALYTICS_LOG_TAG, "SES Response Value: " + SES_SUCCESS_CODE);
                listener.onSuccess();
            } else {
                listener.onError("Unable to " + operation + " push token");
                notifyManagePushTokenError();
            }
        } catch (SitServerCommunicationErrorException e) {
            Map<String, String> eventNameValues = new HashMap<>();
            eventNameValues.put("response code", String.valueOf(e.getErrorCode()));
            ExternalLogger.logEvent("SES Response Value", eventNameValues);
            VVMLog.d(ANALYTICS_LOG_TAG, "SES Response Value: " + e.getErrorCode());
            VVMLog.e(TAG, "Connection error occurred during managePushToken operation #1: " + e.getMessage(), e);
            listener.onConnectionError(e.getSitErrorType() + ": " + e.getMessage());
            notifyManagePushTokenError();
            if (e.getErrorCode() != SES_CODE_AKA_AUTHENTICATION_FAILED) {
                if (e.getErrorCode() != SES_CODE_AKA_AUTH_FAILED) {
                    notifyConnectionProblems(e.getErrorCode());
                }
            }
        } catch (SitMobileDataConnectionException e) {
            Map<String, String> eventNameValues = new HashMap<>();
            eventNameValues.put("response code", String.valueOf(SES_UNDEFINED_ERROR_CODE));
            ExternalLogger.logEvent("SES Response Value", eventNameValues);
            VVMLog.d(ANALYTICS_LOG_TAG, "SES Response Value:" + SES_UNDEFINED_ERROR_CODE);
            VVMLog.e(TAG, "Connection error occurred during managePushToken operation #2: " + e.getMessage(), e);
            listener.onConnectionError(e.getMessage());
            notifyManagePushTokenError();
            notifyConnectionProblems(SES_UNDEFINED_ERROR_CODE);
        } catch (Exception e) {
            Map<String, String> eventNameValues = new HashMap<>();
            eventNameValues.put("response code", String.valueOf(SES_UNDEFINED_ERROR_CODE));
            ExternalLogger.logEvent("SES Response Value", eventNameValues);
            VVMLog.d(ANALYTICS_LOG_TAG, "SES Response Value: " + SES_UNDEFINED_EXCEPTION_CODE);
            VVMLog.e(TAG, "Connection error occurred during managePushToken operation #3: " + e.getMessage(), e);
            listener.onError("An error occurred while trying to " + operation + " push token " + e.getMessage());
            notifyManagePushTokenError();
        } finally {
            // Runs after success, after failure and after every caught exception, using the
            // application context stored by setContext.
            agentServiceConnection.finishService(context);
        }
    }
}
