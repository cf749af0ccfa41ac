package com.valsaro.vvm.application.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the account service requests: method, URL, headers and the request body text. Subclasses
 * fill the protected fields in their constructors; MyAccountService and VWIService send the request
 * over an HttpURLConnection, writing the body only for methods other than GET.
 */
public abstract class VVMHttpRequest {

    /** HTTP method, for example "GET", "POST" or "PUT". */
    protected String requestMethod = "GET";

    /** Absolute URL of the request. */
    protected String url;

    /** Body text sent with methods other than GET, or null when there is none. */
    protected String requestEntityString;

    /** Request headers in the order they were set. */
    protected List<Header> headers = new ArrayList<Header>();

    public String getURL() {
        return url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * @return the body text; an empty string when the request has none, so callers can always
     * encode it
     */
    public String getRequestEntityString() {
        return requestEntityString != null ? requestEntityString : "";
    }

    /**
     * Sets a header, replacing any header of the same name (names compare without case). A null
     * header is ignored.
     */
    public void setHeader(Header header) {
        if (header == null || header.getName() == null) {
            return;
        }
        for (int i = 0; i < headers.size(); i++) {
            if (header.getName().equalsIgnoreCase(headers.get(i).getName())) {
                headers.set(i, header);
                return;
            }
        }
        headers.add(header);
    }

    /**
     * @return a copy of all headers, in the order they were set
     */
    public Header[] getAllHeaders() {
        return headers.toArray(new Header[headers.size()]);
    }
}
