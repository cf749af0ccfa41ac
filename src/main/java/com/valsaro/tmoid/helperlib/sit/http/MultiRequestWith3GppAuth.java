/*
 * Starts a batch whose first entry is a 3GPP authentication request: each public constructor
 * builds it from the credentials given and adds it before any subclass appends its own requests.
 * The constructors differ only in how many credential fields they pass on. The authentication
 * request object is kept for the getter, but only the JSON list is parcelled.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiRequestWith3GppAuth extends MultiRequest {
    private X3GppAuthenticationRequest x3GppAuthenticationRequest;

    public MultiRequestWith3GppAuth(String deviceId) {
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(deviceId);
        addRequest(x3GppAuthenticationRequest);
    }

    public MultiRequestWith3GppAuth(String deviceId, String authenticationId, String authKey) {
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(deviceId, authenticationId, authKey);
        addRequest(x3GppAuthenticationRequest);
    }

    public MultiRequestWith3GppAuth(String deviceId, String authenticationId, String authKey, String authOpc) {
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(deviceId, authenticationId, authKey, authOpc);
        addRequest(x3GppAuthenticationRequest);
    }

    /**
     * Sets the message id before adding the request, because addRequest captures the JSON at that
     * moment. Calling setMessageId after this point would not change the batch.
     */
    public MultiRequestWith3GppAuth(String deviceId, String authenticationId, String authKey, String authOpc, int authMessageId) {
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(deviceId, authenticationId, authKey, authOpc);
        x3GppAuthenticationRequest.setMessageId(authMessageId);
        addRequest(x3GppAuthenticationRequest);
    }

    /**
     * Restores only the JSON list, so x3GppAuthenticationRequest is null on a copy rebuilt here.
     */
    protected MultiRequestWith3GppAuth(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<MultiRequestWith3GppAuth> CREATOR = new Parcelable.Creator<MultiRequestWith3GppAuth>() {
        @Override
        public MultiRequestWith3GppAuth createFromParcel(Parcel in) {
            return new MultiRequestWith3GppAuth(in);
        }

        @Override
        public MultiRequestWith3GppAuth[] newArray(int size) {
            return new MultiRequestWith3GppAuth[size];
        }
    };

    public X3GppAuthenticationRequest getX3GppAuthenticationRequest() {
        return x3GppAuthenticationRequest;
    }
}
