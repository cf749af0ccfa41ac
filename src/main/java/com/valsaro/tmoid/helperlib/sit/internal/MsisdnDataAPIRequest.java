/*
 * Carries a request whose only own field is an akaToken, written to the Parcel after the base
 * request's fields and read back in that same order. setAkaToken can replace the token before
 * parceling.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class MsisdnDataAPIRequest extends BaseSitAPIRequest {

    private String akaToken;
    
    /**
     * Package-private; the base portion comes from the base class's no-argument constructor.
     */
    MsisdnDataAPIRequest(String akaToken) {
        this.akaToken = akaToken;
    }

    MsisdnDataAPIRequest(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        akaToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields so readFromParcel can take it back as the final string.
        dest.writeString(akaToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<MsisdnDataAPIRequest> CREATOR = new Parcelable.Creator<MsisdnDataAPIRequest>() {
        public MsisdnDataAPIRequest createFromParcel(Parcel in) {
            return new MsisdnDataAPIRequest(in);
        }

        public MsisdnDataAPIRequest[] newArray(int size) {
            return new MsisdnDataAPIRequest[size];
        }
    };
    
    @Override
    public String getAkaToken() {
        return akaToken;
    }

    @Override
    public void setAkaToken(String akaToken) {
        this.akaToken = akaToken;
    }

}
