/*
 * Builds a GET request by appending the getuserstatus path directly to the given host, so
 * hostServer must supply its own trailing separator.
 */
package com.valsaro.vvm.application.myaccount;

import com.valsaro.vvm.application.http.VVMHttpRequest;

/**
 * GetUserStatus request.
 */
public class GetUserStatusRequest extends VVMHttpRequest {
    public static final String METHOD_PATH = "getuserstatus";

    public GetUserStatusRequest (String hostServer) {
        requestMethod = "GET";
        url = hostServer + METHOD_PATH;
    }
}
