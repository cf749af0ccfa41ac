/*
 * Carries one EAP-AKA authentication request from the agent to the helper library. It holds an
 * optional challenge and the AKA token the library may fill in. The parcel holds the base part,
 * then the challenge, then the token, and readFromParcel and writeToParcel must keep that order.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * EAP-AKA authentication of the device. The challenge is an EAP-Request/AKA-Challenge the caller
 * already holds (Base64); when null the library asks the server for one.
 */
public class AkaAuthAPIRequest extends BaseSitAPIRequest {

    /**
     * Null is allowed. It is written to and read back from the parcel as null.
     */
    private String challenge;
    private String akaToken;

    /**
     * The token starts null, and the agent's constructor call sets no token.
     */
    AkaAuthAPIRequest(String challenge) {
        this.challenge = challenge;
    }

    AkaAuthAPIRequest(Parcel in) {
        super(in);
        // The base constructor reads its part first, then this reads the subclass fields from the
        // same parcel position.
        readFromParcel(in);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads in the same order that writeToParcel writes: challenge, then token. Swapping
        // either side would put each value into the other's field.
        challenge = in.readString();
        akaToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base part is written first so that the read side, which also starts with super,
        // stays in step.
        super.writeToParcel(dest, flags);
        dest.writeString(challenge);
        dest.writeString(akaToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AkaAuthAPIRequest> CREATOR = new Parcelable.Creator<AkaAuthAPIRequest>() {
        public AkaAuthAPIRequest createFromParcel(Parcel in) {
            return new AkaAuthAPIRequest(in);
        }

        public AkaAuthAPIRequest[] newArray(int size) {
            return new AkaAuthAPIRequest[size];
        }
    };

    public String getChallenge() {
        return challenge;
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
