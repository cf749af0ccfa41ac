/*
 * Response to getMSISDN that Gson fills from JSON and that can also cross process boundaries as a
 * Parcelable. It pairs with a request by message id and reports failures as GET_MSISDN_DATA
 * errors.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.valsaro.tmoid.helperlib.sit.SitErrorType;

public class GetMsisdnResponse extends Response {

    /**
     * Gson maps the JSON keys "msisdn" and "service-fingerprint" to these fields.
     */
    @SerializedName("msisdn")
    private String msisdn;

    @SerializedName("service-fingerprint")
    private String serviceFingerprint;

    protected GetMsisdnResponse(Parcel in) {
        // The read order must match writeToParcel: superclass data first, then msisdn, then the
        // fingerprint; swapping them would misassign the strings.
        super(in);

        msisdn = in.readString();
        serviceFingerprint = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        super.writeToParcel(dest, flags);
        dest.writeString(msisdn);
        dest.writeString(serviceFingerprint);
    }

    @Override
    protected SitErrorType getSitErrorType() {
        return SitErrorType.GET_MSISDN_DATA;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getServiceFingerprint() {
        return serviceFingerprint;
    }

    public boolean matchesRequest(GetMsisdnRequest getMsisdnRequest) {
        // A response matches only when its message id equals the request's id; no other field is
        // compared.
        return getMessageId() == (getMsisdnRequest).getMessageId();
    }

    public static final Creator<GetMsisdnResponse> CREATOR = new Creator<GetMsisdnResponse>() {

        @Override
        public GetMsisdnResponse createFromParcel(Parcel source) {
            return new GetMsisdnResponse(source);
        }

        @Override
        public GetMsisdnResponse[] newArray(int size) {
            return new GetMsisdnResponse[size];
        }
    };
}
