/*
 * Request that wraps an AKA token exchange inside the 3GPP-authenticated multi-request, adding no
 * sub-request of its own. Every constructor only forwards to the superclass, and the Parcelable
 * CREATOR rebuilds instances through the Parcel constructor.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;

public class AkaTokenRequestWith3GppAuth extends MultiRequestWith3GppAuth {

    public AkaTokenRequestWith3GppAuth(String msisdn) {
        super(msisdn);
    }

    public AkaTokenRequestWith3GppAuth(String msisdn, String iccid, String serviceName) {
        // The superclass's third argument is always passed as null by both the three- and
        // four-argument constructors.
        super(msisdn, iccid, null, serviceName);
    }

    public AkaTokenRequestWith3GppAuth(String msisdn, String iccid, String serviceName, int messageId) {
        super(msisdn, iccid, null, serviceName, messageId);
    }

    public int getMessageId() {
        // Reads the message id from the embedded 3GPP authentication request held by the
        // superclass rather than from a field of this class.
        return getX3GppAuthenticationRequest().getMessageId();
    }

    protected AkaTokenRequestWith3GppAuth(Parcel in)
    {
        super(in);
    }

    public static final Creator<AkaTokenRequestWith3GppAuth> CREATOR = new Creator<AkaTokenRequestWith3GppAuth>() {

        @Override
        public AkaTokenRequestWith3GppAuth createFromParcel(Parcel source) {
            return new AkaTokenRequestWith3GppAuth(source);
        }

        @Override
        public AkaTokenRequestWith3GppAuth[] newArray(int size) {
            return new AkaTokenRequestWith3GppAuth[size];
        }
    };
}
