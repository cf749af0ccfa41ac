package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for one mocked WSG endpoint answer: the HTTP status code and the response body. A
 * response counts as mocked only when its code is set.
 */
public class WsgResponse {

    @SerializedName("code")
    private Integer code;

    @SerializedName("body")
    private String body;

    /**
     * @return the mocked HTTP status code, or null when none is configured
     */
    public Integer getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
