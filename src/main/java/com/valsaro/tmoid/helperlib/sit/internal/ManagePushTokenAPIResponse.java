/*
 * Represents the outcome of a push-token call whose only payload is an optional agent exception,
 * the sole value written to and read from the Parcel. Success means that exception is absent.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.tmoid.agent.utils.Utils;

class ManagePushTokenAPIResponse extends BaseSitAPIResponse {
    
    public ManagePushTokenAPIResponse(){}
    
    protected ManagePushTokenAPIResponse(Parcel in) {
        // Reads only the exception, matching writeToParcel, which writes nothing else; no
        // base-class parceling is invoked.
        agent_exception = Utils.readExceptionFromParcel(in);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Utils.writeExceptionToParcel(agent_exception, dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<ManagePushTokenAPIResponse> CREATOR = new Parcelable.Creator<ManagePushTokenAPIResponse>() {
        public ManagePushTokenAPIResponse createFromParcel(Parcel in) {
            return new ManagePushTokenAPIResponse(in);
        }

        public ManagePushTokenAPIResponse[] newArray(int size) {
            return new ManagePushTokenAPIResponse[size];
        }
    };
    
    public boolean hasErrors() {
        return agent_exception != null;
    }
    
    public boolean isSuccess() {
        // Exact negation of hasErrors, so a response built with the no-argument constructor
        // reports success.
        return !hasErrors();
    }

}
