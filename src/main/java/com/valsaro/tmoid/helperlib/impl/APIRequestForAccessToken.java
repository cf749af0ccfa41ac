/*
 * Carries the three strings of an access-token request across process or component boundaries as a
 * Parcelable. writeToParcel writes the authorization code, the approval prompt and the redirect
 * URI in that fixed order. CREATOR rebuilds an instance by reading them back in the same order
 * through the Parcel constructor.
 */
package com.valsaro.tmoid.helperlib.impl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request to exchange an authorization code for an access token.
 */
public class APIRequestForAccessToken implements Parcelable {

    private final String authorizationCode;
    private final String approvalPrompt;
    private final String redirectUri;

    public APIRequestForAccessToken(String authorizationCode, String approvalPrompt, String redirectUri) {
        this.authorizationCode = authorizationCode;
        this.approvalPrompt = approvalPrompt;
        this.redirectUri = redirectUri;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected APIRequestForAccessToken(Parcel in) {
        // All three fields are strings, so a change to the order on one side only would not throw.
        // The values would silently land in the wrong fields.
        authorizationCode = in.readString();
        approvalPrompt = in.readString();
        redirectUri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString returns it as null, so every field may be null
        // on both sides.
        dest.writeString(authorizationCode);
        dest.writeString(approvalPrompt);
        dest.writeString(redirectUri);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this public static field by the name CREATOR when unparceling; without it,
     * reading this type from a Parcel fails.
     */
    public static final Parcelable.Creator<APIRequestForAccessToken> CREATOR = new Parcelable.Creator<APIRequestForAccessToken>() {
        public APIRequestForAccessToken createFromParcel(Parcel in) {
            return new APIRequestForAccessToken(in);
        }

        public APIRequestForAccessToken[] newArray(int size) {
            return new APIRequestForAccessToken[size];
        }
    };
}
