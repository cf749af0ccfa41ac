package com.valsaro.vvm.nms.rest;

import java.net.URLEncoder;

/**
 * Helper class wrapping boxId (MSISDN) that might already be encoded for use in REST request
 */
public class BoxId {
    private String boxId;

    protected BoxId(String boxId) {
        this.boxId = boxId;
    }

    /**
     * Prefixes "tel:+" and form-encodes the result, so "15551234" becomes "tel%3A%2B15551234"; the
     * REST paths declare it as already encoded.
     */
    public static BoxId fromMSISDN(String msisdn) {
        String encoded = URLEncoder.encode("tel:+" + msisdn);
        return new BoxId(encoded);
    }

    //not exactly the factory pattern, but useful in distinguishing the IL boxIds from MSISDN boxIds
    public static BoxId raw(String s) {
        // Stored as given, so the caller must encode it first if it is needed.
        return new BoxId(s);
    }

    public String forUrl() {
        return boxId;
    }
}
