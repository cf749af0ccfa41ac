/*
 * Carries the helper library's answer to an EAP-AKA request across the Parcelable interface. It
 * holds either the AKA token or the exception that stopped the request. The parcel layout is
 * symmetric between the constructor and writeToParcel.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.tmoid.agent.utils.Utils;

/**
 * The parcel layout is the AKA token, then the exception.
 */
class AkaAuthAPIResponse extends BaseSitAPIResponse {

    private String akaToken;

    public AkaAuthAPIResponse() {}

    public AkaAuthAPIResponse(Parcel in) {
        // The base class has no parcel constructor, so this class reads the inherited exception
        // itself. It reads it after the token, matching the order in writeToParcel.
        akaToken = in.readString();
        agent_exception = Utils.readExceptionFromParcel(in);
    }

    public static final Parcelable.Creator<AkaAuthAPIResponse> CREATOR = new Parcelable.Creator<AkaAuthAPIResponse>() {
        public AkaAuthAPIResponse createFromParcel(Parcel in) {
            return new AkaAuthAPIResponse(in);
        }

        public AkaAuthAPIResponse[] newArray(int size) {
            return new AkaAuthAPIResponse[size];
        }
    };

    public String getAkaToken() {
        return akaToken;
    }

    public void setAkaToken(String akaToken) {
        this.akaToken = akaToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(akaToken);
        // The exception goes through Utils' helper because an Exception field cannot be written as
        // a plain parcel value.
        Utils.writeExceptionToParcel(agent_exception, dest);
    }
}
