package com.valsaro.vvm.sit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valsaro.tmoid.helperlib.AgentNotFoundException;
import com.valsaro.tmoid.helperlib.AgentServiceConnectionMode;
import com.valsaro.tmoid.helperlib.sit.MsisdnData;
import com.valsaro.tmoid.helperlib.sit.SessionInstanceToken;
import com.valsaro.tmoid.helperlib.sit.SitAgent;
import com.valsaro.tmoid.helperlib.sit.SitAgentServiceConnection;
import com.valsaro.tmoid.helperlib.sit.SitMobileDataConnectionException;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;
import com.valsaro.vvm.Build;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.utils.GidUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * SIT Controller - manages interactions with the SIT agent to obtain a Session Instance Token.
 */
public class SITController extends BaseIamController implements SitAgentServiceConnection.ConnectedCallback {

    /**
     * The two-argument and three-argument getSessionInstanceToken calls both pass this flag, so
     * the token request always asks for AKA.
     */
    public static final boolean USE_AKA = true;
    // server connectivity mode
    public static final AgentServiceConnectionMode MODE = AgentServiceConnectionMode.LOCAL;
    public static final String DEFAULT_SERVICE_NAME = "vvm";
    public static final String ANALYTICS_LOG_TAG = "VVM_Analytics";

    public static final int SES_SUCCESS_CODE = 1000;
    public static final int SES_UNDEFINED_ERROR_CODE = -1;
    /**
     * Shares the value -1 with SES_UNDEFINED_ERROR_CODE, so analytics cannot tell a mobile-data
     * failure from any other exception by code alone.
     */
    public static final int SES_UNDEFINED_EXCEPTION_CODE = -1;

    /**
     * Listener to notify of (a) success and (b) failure. Callbacks may be invoked on a
     * background thread.
     */
    public interface Listener extends BaseIamController.BaseListener {
        void onSuccess(String sessionInstanceToken);
        void onMsisdn(String mSISDN);
    }

    /**
     * Also names the SharedPreferences file, so renaming the class or this suffix orphans every
     * token already stored.
     */
    private static final String TAG = SITController.class.getSimpleName() + "-SIT_TOKEN";
    private static final String SETTINGS_TOKEN_KEY = TAG + "_sit_token_key";
    private static final String SETTINGS_TOKEN_DATE = TAG + "_sit_token_date";
    protected Listener listener;

    private static final int RETRY_MSISDN_MAX_RETRIES = 5;
    private static final int RETRY_MSISDN_SLEEP_BETWEEN_RETRIES = 3000;
    /**
     * Static and never reset in the code shown, so retries consumed by one instance or request
     * count against all later ones in the same process.
     */
    private static int RETRY_MSISDN_COUNT = 0;

    private BrandInfo brandInfo;

    public SITController(Context context, BrandInfo brandInfo) {
        setContext(context);
        setBrandInfo(brandInfo);
        // Runs after the context and brand are set.
        mockSesUrl();
    }

    public void setBrandInfo(BrandInfo brandInfo) {
        this.brandInfo = brandInfo;
    }


    public static final String SIT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";



    // SIT analytics flurry counters

    public static final String SIT_COUNTER_TAG = "SIT_COUNTER";
    public static final String SIT_TOKEN_TAG = "SIT_TOKEN";
    public static final String SIT_SUCCESS_TAG = "SIT_SUCCESS";
    public static final String SIT_FAILURE_TAG = "SIT_FAILURE";
    public static final int SIT_UNDEFINED_COUNTER_CODE = -1;

    private SharedPreferences sitCounter;
    private int sitSuccessCounter;
    private int sitFailureCounter;

    /**
     * Requests SIT from local agent or return preference value.
     *
     * @param activity
     *     Android activity context, may be null
     * @param listener
     *     callback when request completes
     */
    public void requestSessionInstanceToken(Activity activity, @NonNull final SITController.Listener listener) {
        requestSessionInstanceToken(activity, listener, false);
    }

    /**
     * Requests SIT from local agent or return preference value.
     *  @param activity
     *     Android activity context, may be null
     * @param listener
     */
    public void requestSessionInstanceToken(Activity activity, @NonNull final SITController.Listener listener,
                                            boolean forceRefresh) {
        // Stored before any outcome so that callbacks from the agent connection, which arrive
        // later on the executor, reach this listener; a second request replaces it for any request
        // still running.
        this.listener = listener;

        // Make sure the GID is in Whitelist
        if (!GidUtility.checkGid(context, brandInfo, "SITController", Build.DEBUG)) {
            listener.onConnectionError("Unable to request SIT token, GID not in Whitelist");
            return;
        }

        VVMLog.d(TAG, "Start requesting token. Force refresh? " + forceRefresh);

        if (forceRefresh) {
            callSitAgentConnection(activity);
            return;
        }

        // Check if token already exists in preferences
        String token = getSessionInstanceToken();
        // A token counts as usable only if it is present and its stored expiry, as adjusted by the
        // config provider, has not passed.
        if (token != null && !hasAccessTokenExpired()) {
            VVMLog.d(TAG, "Token exists in preferences");
            listener.onSuccess(token);
            return;
        }

        // Token does not exist in preference; Retrieve new token using sit-agent-lib
        callSitAgentConnection(activity);
    }

    /**
     * Used to refresh the session instance token from the SES server.
     * @param activity
     *      An optional activity used to handle a missing agent. If null, the missing agent
     *      is not handled.
     */
    public void callSitAgentConnection(Activity activity){
        VVMLog.d(TAG, "Start connecting to SES server using SitAgent");

        try {
            VVMLog.d("VVM.SITController","callSitAgentConnection");
            // The connection is not kept; this controller gets it back through onServiceConnected,
            // which also closes it.
            new SitAgentServiceConnection(context, this, MODE);

        } catch (AgentNotFoundException e) {
            VVMLog.e(TAG, "AgentNotFoundException occurred while getting SitAgent: " + e.getMessage(), e);
            if (activity != null) {
                SitAgentServiceConnection.handleAgentNotFound(activity);
            }
            // Reached only when the agent is missing; failures after connecting are reported from
            // onServiceConnected.
            notifySitError();
        }
    }

    /**
     * Called when the connection to the SitAgent is established. Once connected, the
     * fingerprint is retrieved, then the Session Instance Token.
     *
     * Results are reported via listener.onSuccess(), listener.onConnectionError(), or
     * listener.onError(). The work runs on the dedicated network executor.
     *
     * @see SitAgentServiceConnection.ConnectedCallback#onServiceConnected(SitAgentServiceConnection)
     */
    @Override
    public void onServiceConnected(SitAgentServiceConnection sitAgentServiceConnection) {

        // Runs on the calling thread before work is queued, so the counter preferences exist
        // before any success or failure is logged.
        initSITCounter();

        // Runs on the shared single-thread executor, so token and MSISDN requests never overlap.
        SynchronizedNetworkCalls.getInstance().networkIO().execute(() -> {

            // Record the "response code" value event for Analytics.
            Map<String, String> eventResponseCode = new HashMap<>();

            try {
                VVMLog.d(TAG, "Successfully connected to SES server!");
                SitAgent sitAgent = sitAgentServiceConnection.getSitAgent();
                // Stays empty when the MSISDN lookup returns null, and the token is then requested
                // without a fingerprint.
                String fingerprint = "";
                try {
                    VVMLog.d(TAG,"getFingerprint(sitAgent)");
                    fingerprint = getFingerprint(sitAgent);
                }catch (Exception e){
                    VVMLog.d(TAG,"exception in getFingerprint(sitAgent). Retrying.");
                    // If a retry was started, this attempt ends here and the finally block still
                    // closes this connection. Once retries are used up, the code goes on with an
                    // empty fingerprint instead of failing.
                    if(callSitAgentConnectionRetry()){
                        return;
                    }
                }

                // Retrieve Session Instance Token from the Agent
                String serviceName = ConfigProviderManager.getInstance().getServiceName(DEFAULT_SERVICE_NAME);
                // The service name is re-read on each attempt, and "vvm" is the default if the
                // config provider has none.
                VVMLog
                    .i(TAG, "Using service name: " + serviceName + ". Retrieving SIT token from SitAgent");

                SessionInstanceToken sit;
                if (fingerprint.isEmpty()) {
                    sit = sitAgent.getSessionInstanceToken(serviceName, USE_AKA);
                } else {
                    sit = sitAgent.getSessionInstanceToken(serviceName, fingerprint, USE_AKA);
                }

                VVMLog.i(TAG, "SIT token successfully retrieved");

                // Save the SIT to the phone's preferences
                saveSessionInstanceToken(sit);

                // success, response code is 1000. Record to Analytics.
                eventResponseCode.put("response code", String.valueOf(SES_SUCCESS_CODE));
                ExternalLogger.logEvent("SES Response Value", eventResponseCode);
                VVMLog.d(ANALYTICS_LOG_TAG, "SES Response Value:" + SES_SUCCESS_CODE);

                // Inform listener that the SIT request was a success and provide the SIT value
                logSITSuccessToFlurry();
                listener.onSuccess(sit.getToken());

            } catch (SitServerCommunicationErrorException e) {
                // Connection issue when attempting to communicate with SES server
                eventResponseCode.put("response code", String.valueOf(e.getErrorCode()));
                ExternalLogger.logEvent("SES Response Value", eventResponseCode);
                VVMLog.d(ANALYTICS_LOG_TAG, "SES Response Value:" + e.getErrorCode());
                VVMLog.e(TAG, "Connection error occurred while refreshing SIT token: " + e.getMessage());
                logSITFailureToFlurry(e);
                listener.onConnectionError(e.getSitErrorType() + ": " + e.getMessage());
                notifySitError();
                // Only server errors pass on the server's own code; the mobile-data branch passes
                // -1, and the catch-all branch sends no connection-problem notice.
                notifyConnectionProblems(e.getErrorCode());

            } catch (SitMobileDataConnectionException e) {
                // Mobile data connection issue
                eventResponseCode.put("response code", String.valueOf(SES_UNDEFINED_ERROR_CODE));
                ExternalLogger.logEvent("SES Response Value", eventResponseCode);
                VVMLog.d(ANALYTICS_LOG_TAG, "SES Response Value:" + SES_UNDEFINED_ERROR_CODE);
                VVMLog.e(TAG, "Connection error occurred while refreshing SIT token: " + e.getMessage());
                logSITFailureToFlurry(e);
                listener.onConnectionError(e.getMessage());
                notifySitError();
                notifyConnectionProblems(SES_UNDEFINED_EXCEPTION_CODE);
            } catch (Exception e) {
                // Unable to request fingerprint or request SIT
                eventResponseCode.put("response code", String.valueOf(SES_UNDEFINED_EXCEPTION_CODE));
                ExternalLogger.logEvent("SES Response Value", eventResponseCode);
                VVMLog.d(ANALYTICS_LOG_TAG, "SES Response Value:" + SES_UNDEFINED_EXCEPTION_CODE);
                VVMLog.e(TAG, "Exception occurred while refreshing SIT token: " + e.getMessage());
                logSITFailureToFlurry(e);
                listener.onError(e.getMessage());
                notifySitError();

            } finally {
                // clean up
                sitAgentServiceConnection.finishService(context);
            }
        });
    }

    /**
     * MSISDN retrieval from server.
     *
     * @param sitAgent
     *     Local SIT agent
     *
     * @throws Exception
     *     unable to read of MSIDN from server
     */
    @Nullable
    protected MsisdnData retrieveMsisdnDataFromServer(SitAgent sitAgent) throws Exception {
        VVMLog.d(TAG, "Retrieving msisdn from SitAgent");
        try {
            String serviceName = ConfigProviderManager.getInstance().getServiceName(DEFAULT_SERVICE_NAME);
            // The listener gets onMsisdn only for a non-empty number, even when the data object
            // itself comes back.
            MsisdnData msisdnData = sitAgent.getMsisdn(serviceName, true);
            if (msisdnData != null) {
                VVMLog.d(TAG, "Msisdn successfully retrieved: " + msisdnData);
                String mSISDN = msisdnData.getMsisdn();
                if (TextUtils.isEmpty(mSISDN) == false) {
                    listener.onMsisdn(mSISDN);
                }
            } else {
                VVMLog.d(TAG, "Retrieving MsisdnData failed because it returned null value");
            }
            return msisdnData;

        } catch (Exception e) {
            VVMLog.e(TAG, "Unable to read MSIDN from SitAgent " + e.getMessage(), e);
            // Rethrown so the caller can decide whether to retry.
            throw e;
        }
    }

    /**
     * Retrys the SES-request up to a maximum number of retrys with a delay between retrys as per
     * {@link SITController#RETRY_MSISDN_MAX_RETRIES} and {@link SITController#RETRY_MSISDN_SLEEP_BETWEEN_RETRIES}
     * @return true if a retry was started
     */
    protected boolean callSitAgentConnectionRetry(){
        VVMLog.d(TAG,"callSitAgentConnectionRetry: "+RETRY_MSISDN_COUNT+", max retries: "+RETRY_MSISDN_MAX_RETRIES);
        RETRY_MSISDN_COUNT++;
        // The count is incremented first, so with a limit of 5 there are at most 4 retries, and
        // each is preceded by a 3 s sleep on the network thread.
        if(RETRY_MSISDN_COUNT < RETRY_MSISDN_MAX_RETRIES){
            try{
                // The sleep blocks the single network thread, so every other queued network call
                // waits too.
                Thread.sleep(RETRY_MSISDN_SLEEP_BETWEEN_RETRIES);
            } catch (Exception ex) {
                VVMLog.e(TAG, "callSitAgentConnectionRetry sleep exception");
            }
            // A null activity means a missing agent during a retry is not handled, but
            // notifySitError still fires.
            callSitAgentConnection(null);
            return true;
        }
        return false;
    }


    /**
     * Saves SessionInstanceToken to preferences.
     * Note: Only the token and its expiration timestamp are saved to preferences.
     *
     * @param sit
     *     Session Instance Token (SIT)
     */
    public void saveSessionInstanceToken(SessionInstanceToken sit) {
        // Save the SIT (session instance token) to the phone's preferences
        String token = sit.getToken();
        // Only the token and its expiry are stored; any other fields of the SIT are dropped.
        String tokenExpirationTime = sit.getTokenExpirationTime();
        long timestamp = dateToTimestamp(tokenExpirationTime);

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(SETTINGS_TOKEN_KEY, token);
        editor.putLong(SETTINGS_TOKEN_DATE, timestamp);
        editor.apply();
    }

    /**
     * Convert string date to timestamp.
     *
     * @param tokenExpiration
     *      Token expiration time from SES, in {@link #SIT_DATE_FORMAT}
     * @return
     *      unix timestamp in milliseconds, or 0 if the date cannot be parsed
     */
    public long dateToTimestamp(String tokenExpiration) {
        // A trailing 'Z' is replaced by an explicit "+0000" offset so the 'Z' pattern letter
        // can parse it.
        tokenExpiration = tokenExpiration.replaceAll("Z$", "+0000");

        SimpleDateFormat sdf = new SimpleDateFormat(SIT_DATE_FORMAT, Locale.US);
        Date date;
        long timestamp = 0;
        try {
            date = sdf.parse(tokenExpiration);
            // convert to timestamp
            timestamp = date.getTime();
        } catch (ParseException e) {
            VVMLog.d(TAG, "Unable to parse token expiration date - " + tokenExpiration);
        }

        // Returns 0 when parsing fails. hasAccessTokenExpired then works from a zero timestamp,
        // and the outcome depends on getSitExpirationTime.
        return timestamp;
    }

    /**
     * Retrieves the session instance token from preferences.
     */
    public String getSessionInstanceToken() {
        SharedPreferences prefs = getPreferences();
        return prefs.getString(SETTINGS_TOKEN_KEY, null);
    }

    /**
     * Check if the access token exists.
     * A token may have been retrieved earlier and saved to preferences.
     */
    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(getSessionInstanceToken());
    }

    /**
     * Check if the expiration time of the stored access token has been exceeded.
     */
    public boolean hasAccessTokenExpired() {
        // Defaults to 0 when no expiry has been stored.
        long timestamp = getPreferences().getLong(SETTINGS_TOKEN_DATE, 0);
        long tokenExpirationTime = ConfigProviderManager.getInstance().getSitExpirationTime(timestamp);
        return System.currentTimeMillis() > tokenExpirationTime;
    }

    public void clearPreferences() {
        VVMLog.d(TAG, "clearPreferences");
        // Clears both the token and its expiry, but not the counters, which live in a separate
        // preferences file.
        getPreferences().edit().clear().apply();
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Fingerprint retrieval from server.
     *
     * @param sitAgent
     *     Local SIT agent
     *
     * @throws Exception
     *     unable to read fingerprint from server
     */
    @NonNull
    private String getFingerprint(SitAgent sitAgent) throws Exception{
        String fingerprint = "";
        MsisdnData msisdnData;
        try {
            msisdnData = retrieveMsisdnDataFromServer(sitAgent);
        }catch (Exception e){
            VVMLog.e(TAG, "getFingerprint Exception");
            throw e;
        }
        VVMLog.d(TAG, "getFingerprint result (msisdnData): " + msisdnData);
        if(msisdnData != null){
            fingerprint = msisdnData.getFingerprint();
        }
        return fingerprint;
    }

    /**
     * Init SIT counter variables. Initializes SIT counters, if counters don't exist.
     */
    private void initSITCounter(){
        sitCounter = context.getSharedPreferences(SIT_COUNTER_TAG, Context.MODE_PRIVATE);

        // init SIT_SUCCESS_TAG Counter
        sitSuccessCounter = getSitSuccessCounter();
        if(sitSuccessCounter == SIT_UNDEFINED_COUNTER_CODE){
            // When a counter is missing, it is raised from -1 to 0, so the first logged event
            // reads 1.
            incrementSITSuccessCounter();
        }

        // init SIT_FAILURE_TAG Counter
        sitFailureCounter = getSitFailureCounter();
        if(sitFailureCounter == SIT_UNDEFINED_COUNTER_CODE){
            incrementSITFailureCounter();
        }
    }

    /**
     * Logs and increments SIT failure counter. Log SIT failure with reason to Flurry.
     * @param exception - SIT error Exception
     */
    private void logSITFailureToFlurry(Exception exception) {
        // create log object
        Map<String, String> log = new HashMap<>();

        // increment counter & retrieve it
        incrementSITFailureCounter();
        int counter = getSitFailureCounter();

        // log to flurry
        log.put(SIT_FAILURE_TAG, String.valueOf(counter));
        // Failures are logged under the exception message as the event name, so one event type can
        // appear under many names.
        ExternalLogger.logEvent(exception.getMessage(), log);
        VVMLog.d(SIT_COUNTER_TAG, SIT_FAILURE_TAG + " " + getSitFailureCounter());
    }

    /**
     * Logs and increments SIT success counter. Log SIT success to Flurry.
     */
    private void logSITSuccessToFlurry() {
        // create log object
        Map<String, String> log = new HashMap<>();

        // increment counter & retrieve it
        incrementSITSuccessCounter();
        int counter = getSitSuccessCounter();

        // log to flurry
        log.put(SIT_SUCCESS_TAG, String.valueOf(counter));
        ExternalLogger.logEvent(SIT_COUNTER_TAG, log);
        VVMLog.d(SIT_COUNTER_TAG, SIT_SUCCESS_TAG + " " + getSitSuccessCounter());
    }

    /**
     * Retrieves the SIT success counter from shared preferences.
     * @return the counter, or SIT_UNDEFINED_COUNTER_CODE if not set
     */
    private int getSitSuccessCounter() {
        return sitCounter.getInt(SIT_SUCCESS_TAG, SIT_UNDEFINED_COUNTER_CODE);
    }

    /**
     * Retrieves the SIT failure counter from shared preferences.
     * @return the counter, or SIT_UNDEFINED_COUNTER_CODE if not set
     */
    private int getSitFailureCounter() {
        return sitCounter.getInt(SIT_FAILURE_TAG, SIT_UNDEFINED_COUNTER_CODE);
    }

    /**
     * Increments the SIT success counter.
     */
    private void incrementSITSuccessCounter() {
        int currentCount = getSitSuccessCounter();
        // Uses read-then-write with apply(), with no lock; this holds only because all callers run
        // on the single network thread, except initSITCounter.
        sitCounter.edit().putInt(SIT_SUCCESS_TAG, currentCount + 1).apply();
    }

    /**
     * Increments the SIT failure counter.
     */
    private void incrementSITFailureCounter() {
        int currentCount = getSitFailureCounter();
        sitCounter.edit().putInt(SIT_FAILURE_TAG, currentCount + 1).apply();
    }
}
