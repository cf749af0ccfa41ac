/*
 * Models the shared part of a server reply: a message id and a numeric response code, mapped from
 * JSON keys and carried through Android Parcels. Subclasses extend the Parcel layout and supply
 * the error type used when the code is not the success code.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.valsaro.tmoid.helperlib.sit.SitErrorType;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;

public abstract class Response extends BaseResponse {
    private static final String LOG_TAG = "TMO-Agent";
    public static final int STATUS_CODE_REQUEST_SUCCESSFUL = 1000;
    public static final int STATUS_CODE_AKA_CHALLENGE_REQUEST = 1003;
    public static final int STATUS_CODE_AKA_AUTHENTICATION_FAILED = 1004;
    public static final int STATUS_CODE_AKA_AUTH_FAILED = 1006;
    @SerializedName("message-id")
    private int messageId;
    @SerializedName("response-code")
    private int responseCode = -1;

    /**
     * Subclass Parcel constructors call this first, so these two ints must stay at the front of
     * the Parcel, in the order writeToParcel writes them.
     */
    protected Response(Parcel in) {
        this.messageId = in.readInt();
        this.responseCode = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.messageId);
        dest.writeInt(this.responseCode);
    }

    public int getMessageId() {
        return this.messageId;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public boolean isSuccessful() {
        return this.responseCode == 1000;
    }

    /**
     * Returns null on success; a code of 1004 yields an exception holding the subclass's error
     * type and 1004.
     */
    public SitServerCommunicationErrorException generateErrorException() {
        return !this.isSuccessful() ? new SitServerCommunicationErrorException(this.getSitErrorType(), this.responseCode) : null;
    }

    protected abstract SitErrorType getSitErrorType();
}
