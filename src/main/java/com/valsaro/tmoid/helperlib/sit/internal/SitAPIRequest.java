/*
 * Carries a request named by a service name, with an optional fingerprint and akaToken, across a
 * Parcel after the base request's fields. The three constructors fill a growing prefix of those
 * fields and leave the rest null, and all three strings are always written, so a receiver sees
 * null for any value not supplied. readFromParcel and writeToParcel both use the order
 * serviceName, fingerprint, akaToken.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class SitAPIRequest extends BaseSitAPIRequest {
    
    /**
     * The explicit null initializers are what the shorter constructors leave in place for the
     * fields they do not set.
     */
    private String serviceName = null;
    private String fingerprint = null;
    private String akaToken = null;

    SitAPIRequest(String serviceName) {
        this.serviceName = serviceName;
    }

    SitAPIRequest(String serviceName, String fingerprint) {
        this.serviceName = serviceName;
        this.fingerprint = fingerprint;
    }

    SitAPIRequest(String serviceName, String fingerprint, String akaToken) {
        this.serviceName = serviceName;
        this.fingerprint = fingerprint;
        this.akaToken = akaToken;
    }

    SitAPIRequest(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        serviceName = in.readString();
        fingerprint = in.readString();
        akaToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written like any other, so an instance built with only a service name
        // still occupies three string slots after the base fields.
        super.writeToParcel(dest, flags);
        dest.writeString(serviceName);
        dest.writeString(fingerprint);
        dest.writeString(akaToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<SitAPIRequest> CREATOR = new Parcelable.Creator<SitAPIRequest>() {
        public SitAPIRequest createFromParcel(Parcel in) {
            return new SitAPIRequest(in);
        }

        public SitAPIRequest[] newArray(int size) {
            return new SitAPIRequest[size];
        }
    };
    
    public String getServiceName() {
        return serviceName;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    @Override
    public String getAkaToken() {
        return akaToken;
    }

    @Override
    public void setAkaToken(String akaToken) {
        this.akaToken = akaToken;
    }


}
