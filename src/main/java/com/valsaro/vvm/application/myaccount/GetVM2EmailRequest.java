package com.valsaro.vvm.application.myaccount;

import com.valsaro.vvm.application.http.VVMHttpRequest;

public class GetVM2EmailRequest extends VVMHttpRequest {
    private static final String METHOD_PATH = "GetVm2Email.xml";

    /**
     * Constructor.
     * @param vm2webId - VM2 web id.
     * @param hostServer - Host server for REST API request.
     */
    public GetVM2EmailRequest(String vm2webId, String hostServer) {
        requestMethod = "GET";

        // The id is appended as is, without URL encoding; a null or empty id leaves the query
        // parameter off entirely.
        if (vm2webId != null && !vm2webId.isEmpty()) {
            url = hostServer + METHOD_PATH + "?vm2webid=" + vm2webId;
        } else {
            url = hostServer + METHOD_PATH;
        }
    }
}
