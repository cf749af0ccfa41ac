/*
 * Gson model for the rcs-data object inside Content. Each field is read from a hyphenated JSON key
 * into a plain string and stays null when absent.
 */
package com.valsaro.vvm.application.gcm.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RcsData implements Serializable{

    @SerializedName("p-asserted-service")
    public String pAssertedService;

    @SerializedName("feature-tag")
    public String featureTag;

    @SerializedName("sip-call-id")
    public String sipCallId;

    @SerializedName("contribution-id")
    public String contributionId;

    @SerializedName("conversation-id")
    public String conversationId;
}
