/*
 * Parcelable answer made of two nullable strings, the result and the error message. writeToParcel
 * writes them in that order, and the Parcel constructor reads them back in the same order. The
 * class itself does not check how the two relate.
 */
package com.valsaro.tmoid.helperlib.impl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of the sign-in agent: the requested value (authorization code or access token), or
 * the error that prevented it.
 */
public class APIResponse implements Parcelable {

    private final String result;
    private final String errorMessage;

    public APIResponse(String result, String errorMessage) {
        this.result = result;
        this.errorMessage = errorMessage;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected APIResponse(Parcel in) {
        // Both fields are strings, so swapping the read order would not throw. It would only
        // exchange the result and the error message.
        result = in.readString();
        errorMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(result);
        dest.writeString(errorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The CREATOR field is required by Parcelable, so that Android can rebuild responses and
     * arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<APIResponse> CREATOR = new Parcelable.Creator<APIResponse>() {
        public APIResponse createFromParcel(Parcel in) {
            return new APIResponse(in);
        }

        public APIResponse[] newArray(int size) {
            return new APIResponse[size];
        }
    };
}
