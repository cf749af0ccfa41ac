/*
 * Common base for single requests. Each request gets an int message id from
 * Utils.getNewInternalUId when it is created, plus a method name and a device id, and Gson writes
 * these under hyphenated keys. Subclasses parcel these three fields first, in the order shown.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.valsaro.tmoid.agent.utils.Utils;

public abstract class Request extends BaseRequest {
    private static final String LOG_TAG = "TMO-Agent";

    @SerializedName("message-id")
    private int messageId = Utils.getNewInternalUId();
    @SerializedName("method")
    private String method;
    @SerializedName("device-id")
    private String deviceId;

    public Request(String method, String deviceId) {
        this.method = method;
        this.deviceId = deviceId;
    }

    /**
     * Field initializers run before this body, so the fresh id is replaced by the parcelled one.
     * The copy therefore keeps the id that responses are matched against.
     */
    protected Request(Parcel in) {
        messageId = in.readInt();
        method = in.readString();
        deviceId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        dest.writeString(method);
        dest.writeString(deviceId);
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
