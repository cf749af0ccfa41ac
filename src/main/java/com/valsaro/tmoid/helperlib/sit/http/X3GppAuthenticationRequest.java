/*
 * Builds the body of a request whose method name is always "3gppAuthentication", carrying device
 * and OS type codes, an EAP identity, a token and a challenge response. Each public constructor
 * fills a different subset of fields and leaves the rest at 0 or null. The Parcel constructor and
 * writeToParcel carry all five fields after the base request's own data.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class X3GppAuthenticationRequest extends Request {
    private static final String LOG_TAG = "TMO-Agent";
    private static final String METHOD_NAME = "3gppAuthentication";
    public static final Parcelable.Creator<X3GppAuthenticationRequest> CREATOR = new Parcelable.Creator<X3GppAuthenticationRequest>() {
        public X3GppAuthenticationRequest createFromParcel(Parcel in) {
            return new X3GppAuthenticationRequest(in);
        }

        public X3GppAuthenticationRequest[] newArray(int size) {
            return new X3GppAuthenticationRequest[size];
        }
    };
    @SerializedName("device-type")
    private int deviceType = 0;
    @SerializedName("os-type")
    private int osType = 0;
    @SerializedName("imsi-eap")
    private String imsiEap;
    @SerializedName("aka-token")
    private String akaToken;
    @SerializedName("aka-challenge-rsp")
    private String akaChallengeResponse;

    protected X3GppAuthenticationRequest(Parcel in) {
        // The base class reads its share of the Parcel first, so the field reads below must stay
        // after this call and follow the order writeToParcel uses.
        super(in);
        this.deviceType = in.readInt();
        this.osType = in.readInt();
        this.imsiEap = in.readString();
        this.akaToken = in.readString();
        this.akaChallengeResponse = in.readString();
    }

    public X3GppAuthenticationRequest(String sourceId) {
        super("3gppAuthentication", sourceId);
    }

    public X3GppAuthenticationRequest(String sourceId, int deviceType, int osType) {
        super("3gppAuthentication", sourceId);
        this.deviceType = deviceType;
        this.osType = osType;
    }

    /**
     * Sets the identity and token but leaves akaChallengeResponse null, unlike the four-string
     * constructor below.
     */
    public X3GppAuthenticationRequest(String sourceId, String imsiEap, String akaToken) {
        super("3gppAuthentication", sourceId);
        this.imsiEap = imsiEap;
        this.akaToken = akaToken;
    }

    public X3GppAuthenticationRequest(String sourceId, String imsiEap, String akaToken, String akaChallengeResponse) {
        super("3gppAuthentication", sourceId);
        this.imsiEap = imsiEap;
        this.akaToken = akaToken;
        this.akaChallengeResponse = akaChallengeResponse;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.deviceType);
        dest.writeInt(this.osType);
        dest.writeString(this.imsiEap);
        dest.writeString(this.akaToken);
        dest.writeString(this.akaChallengeResponse);
    }
}
