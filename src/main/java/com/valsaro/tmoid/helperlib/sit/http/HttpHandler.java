/*
 * Base for HTTP transports that post JSON or typed requests and release their resources. It also
 * builds and caches a user-agent string from the application, library and device details.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import com.valsaro.tmoid.agent.utils.Utils;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;

public abstract class HttpHandler {

    /**
     * Stays null until the first getUserAgentData call fills it; after that it is reused.
     */
    private String userAgentData;

    static final String DEFAULT_SERVICE_NAME = "cnam";

    static final String SERVICE_NAME_UNNECESSARY = "noservicename";

    private static final String SPACE = " ";

    private static final String ESIM = "eSIM:";

    private static final String UNKNOWN = "UNKNOWN";

    String mServiceName;

    public abstract String postJsonRequest(String jsonBody) throws SitServerCommunicationErrorException;

    public abstract <T> T postRequest(BaseRequest request, Class<T> typeOfT) throws SitServerCommunicationErrorException;

    public abstract void release();

    public String getUserAgentData(Utils.UserInfo userInfo) {

        // Built only once, so any UserInfo passed on later calls is ignored; for example, a null
        // embedded UICC value ends the string with "eSIM:UNKNOWN".
        if (userAgentData == null) {
            userAgentData = userInfo.getApplicationName() + SPACE + userInfo.getApplicationVersion() + SPACE +
                            userInfo.getLibraryName() + SPACE + userInfo.getLibraryVersion() + SPACE +
                            userInfo.getDeviceModel() + SPACE + userInfo.getDeviceOs() + SPACE +
                            (userInfo.getEmbeddedUICC() == null ? (ESIM + UNKNOWN) : ESIM + userInfo.getEmbeddedUICC().toString());
        }

        return userAgentData;
    }
}
