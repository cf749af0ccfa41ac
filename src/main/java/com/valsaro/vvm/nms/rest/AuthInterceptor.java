/*
 * OkHttp interceptor that reads the token held by the inherited BaseAuthenticator. When a token is
 * set, each request gets two Authorization headers, one "SIT=<token>" and one
 * "serviceNames=<configured vvm name>", before it is passed on. With no token, the request goes
 * through unchanged. The token only needs to be set before a call starts to apply to it.
 */
package com.valsaro.vvm.nms.rest;

import com.valsaro.vvm.application.VVMLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor for all REST calls.  Adds the authorization header and service names to the outgoing requests.
 */
public class AuthInterceptor extends BaseAuthenticator implements Interceptor {
    private static final String TAG = AuthInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        VVMLog.d(TAG, "Start adding request headers");
        Request originalRequest = chain.request();
        Request modifiedRequest = originalRequest;

        if (hasAuthToken()) {
            VVMLog.d(TAG,
                    "Adding Authorization headers: auth token: <redacted>, service name: " + getServiceNameHeaderValue());

            // addHeader appends, so both values stay as separate Authorization entries instead of
            // the second replacing the first.
            modifiedRequest =
                    originalRequest.newBuilder()
                            .addHeader(AUTHORIZATION_HEADER, getTokenHeaderValue())
                            .addHeader(AUTHORIZATION_HEADER, getServiceNameHeaderValue())
                            .build();
        } else {
            VVMLog.d(TAG, "No auth token found! Proceeding with no Authorization headers");
        }

        Response response = chain.proceed(modifiedRequest);
        return response;
    }
}
