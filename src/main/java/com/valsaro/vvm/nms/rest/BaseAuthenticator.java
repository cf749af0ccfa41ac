package com.valsaro.vvm.nms.rest;

import com.valsaro.vvm.application.config.ConfigProviderManager;

/**
 * Class that encapsulates all authorization specific behavior like constructing the appropriate headers.
 */
public class BaseAuthenticator {
    /**
     * Both entries are sent under this same header name.
     */
    protected static final String AUTHORIZATION_HEADER = "Authorization";

    private static final String AUTHORIZATION_SIT_SCHEME = "SIT";
    private static final String AUTHORIZATION_SERVICE_NAME_SCHEME = "serviceNames";
    private String authToken = null;

    public void setAuthToken(String token) {
        authToken = token;
    }

    protected boolean hasAuthToken() {
        boolean hasOne = authToken != null;
        return hasOne;
    }

    //the "Authorization" service name header http-style entry
    protected String getServiceNameHeaderValue() {
        // Looked up on every request, so a config change takes effect without rebuilding the
        // client.
        String vvmServiceName = ConfigProviderManager.getInstance().getServiceName("vvm");
        String result = AUTHORIZATION_SERVICE_NAME_SCHEME + "=" + vvmServiceName;
        return result;
    }

    //The "Authorization" SIT token http-style entry
    protected String getTokenHeaderValue() {
        // Gives "SIT=" followed by the token, for example "SIT=abc".
        String result = AUTHORIZATION_SIT_SCHEME + "=" + authToken;
        return result;
    }
}
