/*
 * Examines every response and I/O failure passing through this OkHttp interceptor and turns error
 * conditions into app-wide broadcasts. Generic errors go out as REST_ERROR_ACTION with an integer
 * type extra. A "VVM Not Active" reason phrase asks for a service-profile retry, and an
 * AUTH_SIT-PRM_INTERR body asks for a new MSISDN. A 403 whose reason phrase reports the SIT as not
 * found is retried once with a request from the SITAuthenticator. The latest reason phrase is kept
 * in fields that callers can read after a call.
 */
package com.valsaro.vvm.nms.rest;

import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

public class ErrorHandlerInterceptor implements Interceptor {
    private static final String TAG = ErrorHandlerInterceptor.class.getSimpleName();
    /**
     * Broadcast action, with no extras, that asks for the service profile to be fetched again.
     */
    private static final String REQUEST_VVM_SERVICE_PROFILE_RETRY_BROADCAST = "com.valsaro.vvm.application.RequestVvmServiceProfileRetryBroadcast";
    private static final String REASON_PHRASE_AUTH_SIT_NOT_FOUND = "AUTH_SIT-NOT_FOUND";
    private static final String ERROR_AUTH_SIT_PRM_INTERR = "AUTH_SIT-PRM_INTERR";
    public static final String REST_ERROR_TYPE = "com.valsaro.vvm.intent.REST_ERROR_ACTION_KEY";
    public static final String REST_ERROR_ACTION = "com.valsaro.vvm.intent.REST_ERROR_ACTION";
    public static final String MSISDN_INVALID_ERROR_ACTION = "com.valsaro.vvm.intent.MSISDN_INVALID_ERROR_ACTION";
    /**
     * Values placed under REST_ERROR_TYPE in REST_ERROR_ACTION broadcasts.
     */
    public static final int TYPE_UNAUTHORIZED = 1; //http status code 401
    public static final int TYPE_HTTP_ERROR = 2;
    public static final int TYPE_SERVER_EXCEPTION = 3;
    public static final int TYPE_FORBIDDEN = 4; //http status code 403
    private Context context;
    private static final String REASON_PHRASE_VVM_NOT_ACTIVE = "VVM Not Active";
    /**
     * Overwritten on every handleHttpCode call, so it describes only the latest response this
     * instance saw.
     */
    private String reasonPhrase;

    private boolean wasReasonPhraseVVMNotActive;

    private SITAuthenticator sitAuthenticator;

    public ErrorHandlerInterceptor(Context context, SITAuthenticator sitAuthenticator) {
        this.context = context;
        this.sitAuthenticator = sitAuthenticator;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response finalResponse = null;

        try {
            // The network call runs first; handleHttpCode may then swap in the response of a
            // retried request.
            finalResponse = chain.proceed(originalRequest);
            finalResponse = handleHttpCode(chain, finalResponse);
        } catch (IOException e) {
            VVMLog.d(TAG, "IOException for Request: " + originalRequest, e);
            notifyServerException();
            throw e;
        }

        return finalResponse;
    }

    /**
     * The reason phrase is checked before any status code. For example, a 401 carrying "VVM Not
     * Active" sends only the profile-retry broadcast and no unauthorized error.
     */
    public Response handleHttpCode(Chain chain, Response finalResponse) throws IOException {
        //check for the reason-phrase header before anything else
        reasonPhrase = finalResponse.header("reason-phrase");
        // Reset on each call so a flag from an earlier response does not carry over.
        wasReasonPhraseVVMNotActive = false;
        if (reasonPhrase != null) {
            VVMLog.d(TAG, "ExternalLogger: reason-phrase:" + reasonPhrase + ", response code:" + finalResponse.code());
            logReasonPhraseAndCodeToFlurry(reasonPhrase, finalResponse.code());
        }

        VVMLog.d(TAG, "reason-phrase: " + reasonPhrase);

        // Exact, case-sensitive comparison against the whole header value.
        if (REASON_PHRASE_VVM_NOT_ACTIVE.equals(reasonPhrase)) {
            wasReasonPhraseVVMNotActive = true;
            requestVVMServiceProfileRetry();
        }
        else if (finalResponse.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            notifyUnauthorizedError();
        }
        else if (finalResponse.code() == HttpURLConnection.HTTP_FORBIDDEN) {

            // SIT token not found: ask the authenticator for a request with a new token and retry it once.
            if (reasonPhrase != null && reasonPhrase.contains(REASON_PHRASE_AUTH_SIT_NOT_FOUND)) {
                // The route argument is null; only the failed response is handed to the
                // authenticator.
                Request retryAuthenticateSitRequest = sitAuthenticator.authenticate(null, finalResponse);
                VVMLog.d(TAG, "REST Service trying to get a SIT Token is failing with a " + finalResponse.code() + " error response: " + retryAuthenticateSitRequest);

                // A null request means no retry, and the 403 is then broadcast as TYPE_FORBIDDEN.
                if (retryAuthenticateSitRequest != null) {
                    // The retried response is returned without passing back through
                    // handleHttpCode, so a second 403 is neither retried nor broadcast.
                    finalResponse = chain.proceed(retryAuthenticateSitRequest);
                    logFlurryEvent(finalResponse);
                }
                else {
                    VVMLog.d(TAG, "Giving up with the retries to authenticate with the same SIT Token");
                    notifyForbiddenError();
                }
            }
            else {
                VVMLog.d(TAG, "Don't refresh token for this error: " + finalResponse.code() + " " + reasonPhrase);
                notifyForbiddenError();

                // peekBody copies the body and leaves the original readable by the caller;
                // Long.MAX_VALUE sets no size cap on the copy.
                String errorBody = finalResponse.peekBody(Long.MAX_VALUE).string();

                // Case-sensitive substring search of the whole copied body.
                if (errorBody.contains(ERROR_AUTH_SIT_PRM_INTERR)) {
                    VVMLog.d(TAG, "Error found in response body: " + ERROR_AUTH_SIT_PRM_INTERR + ". Trigger new MSISDN request.");

                    Intent msisdnRequestIntent = new Intent(MSISDN_INVALID_ERROR_ACTION);
                    context.sendBroadcast(msisdnRequestIntent);
                }
            }
        }
        else if (!finalResponse.isSuccessful()) {
            // Reached for any code outside 200–299 not handled above, such as 404, 500 or a 302.
            notifyHttpError();
            logFlurryEvent(finalResponse);
        }
        return finalResponse;
    }

    /**
     * Runs for every response that carries the header, whatever its status code.
     */
    private static void logReasonPhraseAndCodeToFlurry(String reasonPhrase, int code) {
        Map<String, String> params = new HashMap<>();
        params.put("reason-phrase", reasonPhrase);
        params.put("response code", Integer.toString(code));

        ExternalLogger.logEvent("reason-phrase", params);
    }

	private void logFlurryEvent(Response finalResponse){
        Map<String, String> params = new HashMap<String, String>();
        String errorCode = getErrorCode(finalResponse);
        params.put("Error code", errorCode);
        ExternalLogger.logEvent("WSG Failure", params);
    }

    /**
     * Copies bytes from a clone of the source buffer, so the body stays unread for the caller;
     * only bytes already held in the buffer are included.
     */
    private String getErrorCode(Response finalResponse){
        String errorCode = "Unknown error";

        ResponseBody responseBody = finalResponse.body();
        if (responseBody != null) {
            try {
                errorCode = IOUtils.toString(responseBody.source().buffer().clone().inputStream());
            } catch (IOException ioe) {
                VVMLog.d("VVM", ioe.toString(), ioe);
                errorCode = "Unknown error";
            }
        }
        return errorCode;
    }

    public void notifyUnauthorizedError() {
		this.publishAction(TYPE_UNAUTHORIZED);
    }

    public void notifyForbiddenError() {
        this.publishAction(TYPE_FORBIDDEN);
    }

	public void notifyHttpError() {
		this.publishAction(TYPE_HTTP_ERROR);
	}
	
	public void notifyServerException() {
		this.publishAction(TYPE_SERVER_EXCEPTION);
	}

    public void requestVVMServiceProfileRetry() {
        Intent retryIntent = new Intent(REQUEST_VVM_SERVICE_PROFILE_RETRY_BROADCAST);
        context.sendBroadcast(retryIntent);
    }

    /**
     * Every REST error notification ends here as one REST_ERROR_ACTION broadcast with the type
     * under REST_ERROR_TYPE.
     */
    public void publishAction(int type) {
		Intent intent = new Intent(REST_ERROR_ACTION);
		intent.putExtra(REST_ERROR_TYPE, type);
		context.sendBroadcast(intent);
	}

    /**
     * Reflects only the most recent response this instance handled.
     */
    public boolean wasReasonPhraseVVMNotActive() {
        return wasReasonPhraseVVMNotActive;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
