/*
 * Gson model of a message body and its metadata. Hyphenated JSON keys map to camel-case fields
 * through SerializedName, and sizes and durations stay raw strings.
 */
package com.valsaro.vvm.application.gcm.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Content implements Serializable {

    public String charset;
    public String content;

    @SerializedName("content-duration")
    public String contentDuration;

    @SerializedName("content-id")
    public String contentId;

    @SerializedName("content-size")
    public String contentSize;

    @SerializedName("content-transfer-encoding")
    public String contentTransferEncoding;

    @SerializedName("content-type")
    public String contentType;

    @SerializedName("rcs-data")
    public RcsData rcsData;
}
