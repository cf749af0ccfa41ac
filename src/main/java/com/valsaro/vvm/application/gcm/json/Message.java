/*
 * Gson model of one stored message with its call metadata. Hyphenated JSON keys map to fields
 * through SerializedName, and apart from id the values stay raw strings.
 */
package com.valsaro.vvm.application.gcm.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Message implements Serializable {

    /**
     * Parsed as a number; when the key is absent, it keeps the default of 0.
     */
    public long id;

    @SerializedName("thread-id")
    public String threadId;

    public String status;
    public String direction;
    public String sender;
    public Recipient[] recipients;
    public String subject;

    @SerializedName("imdn-message-id")
    public String imdnMessageId;

    @SerializedName("message-time")
    public String messageTime;

    @SerializedName("participating-device")
    public String participatingDevice;

    /**
     * PushNotificationReceiver strips this key, along with recipients, from a changed object's
     * message before logging.
     */
    public String objectURL;

    @SerializedName("failed-rcpt-list")
    public String failedRcptList;

    public String store;
    public Content content;
    public String pin;

    @SerializedName("client-correlator")
    public String clientCorrelator;

    public String emailAddress;
    public String objectIconURL;

    @SerializedName("call-timestamp")
    public String callTimestamp;

    @SerializedName("call-status")
    public String callStatus;

    @SerializedName("call-duration")
    public String callDuration;
}
