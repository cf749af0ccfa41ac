/*
 * Holds a service instance token and its expiration time, plus an optional agent exception, and
 * moves them across a Parcel in the order token, expiration time, exception.
 * toSessionInstanceToken copies the two strings into a SessionInstanceToken, which is how the
 * result reaches callers outside this package-private class. hasErrors is true exactly when
 * agent_exception is set; the token fields are not checked.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.tmoid.agent.utils.Utils;
import com.valsaro.tmoid.helperlib.sit.SessionInstanceToken;

class SitAPIResponse extends BaseSitAPIResponse {

    /**
     * Package-private fields, so code in this package can read or set them directly, bypassing the
     * setters.
     */
    String service_instance_token;
    /**
     * Kept as a string with no parsing here, so its format is whatever the sender supplied.
     */
    String token_expiration_time;
    
    public SitAPIResponse(){}

    public SitAPIResponse(String service_instance_token, String token_expiration_time) {
        this.service_instance_token = service_instance_token;
        this.token_expiration_time = token_expiration_time;
    }
    
    public SitAPIResponse(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SitAPIResponse> CREATOR = new Parcelable.Creator<SitAPIResponse>() {
        public SitAPIResponse createFromParcel(Parcel in) {
            return new SitAPIResponse(in);
        }

        public SitAPIResponse[] newArray(int size) {
            return new SitAPIResponse[size];
        }
    };
    
    public String getServiceInstanceToken() {
        return service_instance_token;
    }

    public void setServiceInstanceToken(String service_instance_token) {
        this.service_instance_token = service_instance_token;
    }

    public String getTokenExpirationTime() {
        return token_expiration_time;
    }

    public void setTokenExpirationTime(String token_expiration_time) {
        this.token_expiration_time = token_expiration_time;
    }

    public boolean hasErrors() {
        return agent_exception != null;
    }
    
    public SessionInstanceToken toSessionInstanceToken() {
        // Passes both strings through unchanged, so for an error response the resulting token may
        // hold nulls.
        return new SessionInstanceToken(service_instance_token, token_expiration_time);
    }

    public void readFromParcel(Parcel in) {
        service_instance_token = in.readString();
        token_expiration_time = in.readString();
        // Read last to mirror writeToParcel; moving it would shift the two strings before it.
        agent_exception = Utils.readExceptionFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(service_instance_token);
        dest.writeString(token_expiration_time);
        Utils.writeExceptionToParcel(agent_exception, dest);
    }
}
