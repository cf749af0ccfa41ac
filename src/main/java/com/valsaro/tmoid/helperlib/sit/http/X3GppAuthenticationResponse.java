/*
 * Extends the common reply with an AKA challenge and token. It adds a check for whether the server
 * is challenging the device and tags failures as authentication errors.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valsaro.tmoid.helperlib.sit.SitErrorType;

public class X3GppAuthenticationResponse extends Response {
    private static final String LOG_TAG = "TMO-Agent";
    public static final Parcelable.Creator<X3GppAuthenticationResponse> CREATOR = new Parcelable.Creator<X3GppAuthenticationResponse>() {
        public X3GppAuthenticationResponse createFromParcel(Parcel in) {
            return new X3GppAuthenticationResponse(in);
        }

        public X3GppAuthenticationResponse[] newArray(int size) {
            return new X3GppAuthenticationResponse[size];
        }
    };
    @SerializedName("aka-challenge")
    private String akaChallenge;
    @SerializedName("aka-token")
    private String akaToken;

    protected X3GppAuthenticationResponse(Parcel in) {
        super(in);
        this.akaChallenge = in.readString();
        this.akaToken = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.akaChallenge);
        dest.writeString(this.akaToken);
    }

    public boolean isSuccessful() {
        return super.isSuccessful();
    }

    public boolean isUeChallengedForAka() {
        // Both conditions are needed: code 1003 with a null or empty challenge gives false, and so
        // does a challenge that arrives with code 1000.
        return !TextUtils.isEmpty(this.akaChallenge) && this.getResponseCode() == 1003;
    }

    /**
     * Makes generateErrorException report any code other than 1000 as an AUTHENTICATION error.
     */
    protected SitErrorType getSitErrorType() {
        return SitErrorType.AUTHENTICATION;
    }

    public boolean matchesRequest(X3GppAuthenticationRequest request) {
        // Pairs a reply with the request that produced it by comparing message ids only.
        return this.getMessageId() == request.getMessageId();
    }

    public String getAkaChallenge() {
        return this.akaChallenge;
    }

    public String getAkaToken() {
        return this.akaToken;
    }
}
