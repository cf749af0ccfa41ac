/*
 * Carries the result of an MSISDN lookup across a parcel: the subscriber's MSISDN, the service
 * fingerprint and any exception raised on the way. SitRequestManager fills it through the setters,
 * and toMsisdnData turns it into the public value. The Parcel constructor and writeToParcel must
 * keep the same field order, so they must always be changed together.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.tmoid.agent.utils.Utils;
import com.valsaro.tmoid.helperlib.sit.MsisdnData;

/**
 * The parcel layout is msisdn, fingerprint, then the exception.
 */
class MsisdnDataAPIResponse extends BaseSitAPIResponse {

    private String msisdn;
    private String fingerprint;

    public MsisdnDataAPIResponse() {}

    /**
     * Both fields are strings, so if this order drifted from writeToParcel the msisdn and
     * fingerprint would be swapped with no error. The exception is read last because it is written
     * last.
     */
    public MsisdnDataAPIResponse(Parcel in) {
        msisdn = in.readString();
        fingerprint = in.readString();
        agent_exception = Utils.readExceptionFromParcel(in);
    }

    public static final Parcelable.Creator<MsisdnDataAPIResponse> CREATOR = new Parcelable.Creator<MsisdnDataAPIResponse>() {
        public MsisdnDataAPIResponse createFromParcel(Parcel in) {
            return new MsisdnDataAPIResponse(in);
        }

        public MsisdnDataAPIResponse[] newArray(int size) {
            return new MsisdnDataAPIResponse[size];
        }
    };

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public MsisdnData toMsisdnData() {
        return new MsisdnData(msisdn, fingerprint);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msisdn);
        dest.writeString(fingerprint);
        Utils.writeExceptionToParcel(agent_exception, dest);
    }
}
