/*
 * Holds a bare HTTP GET to the getuserstatus resource with no body; MyAccountService adds every
 * header before executing it.
 */
package com.gardeza.service.vvm.myaccount;

import org.apache.http.client.methods.HttpGet;

public class GetUserStatusRequest {

    private static final String TAG = GetUserStatusRequest.class.getSimpleName();

    public static final String RESOURCE_URL = MyAccountService.HOST_SERVER + "getuserstatus";

    private HttpGet mHttpGetRequest = null;

    public GetUserStatusRequest() {
        mHttpGetRequest = new HttpGet(RESOURCE_URL);
    }

    public HttpGet getHttpRequest() {
        return mHttpGetRequest;
    }
}
