/*
 * Builds a 3GPP-authenticated multi-request that carries a single getMSISDN sub-request. Each
 * public constructor creates that sub-request, keeps a reference to it and registers it with
 * addRequest so it travels in the same batch.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;

public class GetMsisdnRequestWith3GppAuth extends MultiRequestWith3GppAuth {

    private GetMsisdnRequest getMsisdnRequest;

    public GetMsisdnRequestWith3GppAuth(String msisdn){
        super(msisdn);
        // The msisdn argument is what reaches GetMsisdnRequest's serviceName parameter.
        getMsisdnRequest = new GetMsisdnRequest(msisdn);
        addRequest(getMsisdnRequest);
    }

    public GetMsisdnRequestWith3GppAuth(String msisdn, String iccid, String serviceName) {
        super(msisdn, iccid, serviceName);
        getMsisdnRequest = new GetMsisdnRequest(msisdn);
        addRequest(getMsisdnRequest);
    }

    /**
     * The field is not assigned here, so getMsisdnRequest() returns null on an instance restored
     * from a Parcel.
     */
    protected GetMsisdnRequestWith3GppAuth(Parcel in)
    {
        super(in);
    }

    public GetMsisdnRequest getMsisdnRequest() {
        return getMsisdnRequest;
    }

    public static final Creator<GetMsisdnRequestWith3GppAuth> CREATOR = new Creator<GetMsisdnRequestWith3GppAuth>() {

        @Override
        public GetMsisdnRequestWith3GppAuth createFromParcel(Parcel source) {
            return new GetMsisdnRequestWith3GppAuth(source);
        }

        @Override
        public GetMsisdnRequestWith3GppAuth[] newArray(int size) {
            return new GetMsisdnRequestWith3GppAuth[size];
        }
    };
}
