/*
 * Parcelable carrier for the six strings of an authorization-code request. They are written and
 * read in a fixed order: reauth, access type, approval prompt, display, redirect URI, scope.
 * CREATOR rebuilds an instance through the Parcel constructor, which must read exactly what
 * writeToParcel wrote.
 */
package com.valsaro.tmoid.helperlib.impl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request for an authorization code of the sign-in flow; the string values are the
 * constants of {@link com.valsaro.tmoid.helperlib.Agent}.
 */
public class APIRequestForAuthorizationCode implements Parcelable {

    private final String reauth;
    private final String accessType;
    private final String approvalPrompt;
    private final String display;
    private final String redirectUri;
    private final String scope;

    public APIRequestForAuthorizationCode(String reauth, String accessType, String approvalPrompt, String display, String redirectUri, String scope) {
        this.reauth = reauth;
        this.accessType = accessType;
        this.approvalPrompt = approvalPrompt;
        this.display = display;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected APIRequestForAuthorizationCode(Parcel in) {
        // All six fields are strings, so a reordering on one side only would not fail. For
        // example, display and scope would just swap values.
        reauth = in.readString();
        accessType = in.readString();
        approvalPrompt = in.readString();
        display = in.readString();
        redirectUri = in.readString();
        scope = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nulls are allowed: writeString stores a null and readString returns it as null.
        dest.writeString(reauth);
        dest.writeString(accessType);
        dest.writeString(approvalPrompt);
        dest.writeString(display);
        dest.writeString(redirectUri);
        dest.writeString(scope);
    }

    @Override
    public int describeContents() {
        // The parcel holds only strings and no file descriptors, so 0 is returned.
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field to create instances and arrays of this
     * type from a Parcel.
     */
    public static final Parcelable.Creator<APIRequestForAuthorizationCode> CREATOR = new Parcelable.Creator<APIRequestForAuthorizationCode>() {
        public APIRequestForAuthorizationCode createFromParcel(Parcel in) {
            return new APIRequestForAuthorizationCode(in);
        }

        public APIRequestForAuthorizationCode[] newArray(int size) {
            return new APIRequestForAuthorizationCode[size];
        }
    };
}
