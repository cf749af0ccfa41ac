/*
 * Parcelable request whose method name is always "getMSISDN", with only the service name chosen by
 * the caller. The Parcel constructor and CREATOR hand all state to the base Request.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;

public class GetMsisdnRequest extends Request {

    private static final String LOG_TAG = "TMO-Agent";

    private static final String METHOD_NAME = "getMSISDN";

    public GetMsisdnRequest(String serviceName) {
        // The method name is fixed, so every instance differs only by the service name passed in.
        super(METHOD_NAME, serviceName);
    }



    protected GetMsisdnRequest(Parcel in)
    {
        super(in);
    }

    public static final Creator<GetMsisdnRequest> CREATOR = new Creator<GetMsisdnRequest>() {

        @Override
        public GetMsisdnRequest createFromParcel(Parcel source) {
            return new GetMsisdnRequest(source);
        }

        @Override
        public GetMsisdnRequest[] newArray(int size) {
            return new GetMsisdnRequest[size];
        }
    };
}
