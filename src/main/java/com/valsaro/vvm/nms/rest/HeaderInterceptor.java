/*
 * OkHttp interceptor that adds "X-application-category: vvm" to every outgoing request before
 * passing it down the chain, and returns the response untouched.
 */
package com.valsaro.vvm.nms.rest;

import com.valsaro.vvm.application.VVMLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor for all REST calls.  Adds the header to the outgoing requests.
 */
public class HeaderInterceptor implements Interceptor {
    private static final String TAG = HeaderInterceptor.class.getSimpleName();
    private static final String APPLICATION_CATEGORY_HEADER = "X-application-category";
    private static final String APPLICATION_CATEGORY_VALUE = "vvm";

    @Override
    public Response intercept(Chain chain) throws IOException {
        VVMLog.d(TAG, "Adding header: " + APPLICATION_CATEGORY_HEADER + ", " + APPLICATION_CATEGORY_VALUE);

        Request originalRequest = chain.request();
        // addHeader appends, so a request that already carries this header ends up with two values
        // for it.
        Request modifiedRequest =
            originalRequest
                .newBuilder()
                .addHeader(APPLICATION_CATEGORY_HEADER, APPLICATION_CATEGORY_VALUE)
                .build();

        Response response = chain.proceed(modifiedRequest);

        return response;
    }
}
