/*
 * Response to an AKA token request, counted as successful when the server either challenges the
 * device for AKA or returns a non-empty token. Its error exception comes first from the
 * superclass, and falls back to an authentication-type exception when the superclass reports none.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.text.TextUtils;

import com.valsaro.tmoid.helperlib.sit.SitErrorType;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;

public class AkaTokenResponseWith3GppAuth extends MultiResponseWith3GppAuth {

    public AkaTokenResponseWith3GppAuth() { }

    public AkaTokenResponseWith3GppAuth(Parcel parcel)
    {
        super(parcel);
    }

    @Override
    public boolean isSuccessful() {
        // Either outcome is enough; for example, a challenge with no token still returns true.
        return isUeChallengedForAka() || hasValidAkaToken();
    }

    public boolean isUeChallengedForAka() {
        return getX3GppAuthenticationResponse().isUeChallengedForAka();
    }

    public boolean hasValidAkaToken() {
        // TextUtils.isEmpty is true for both null and "", so either value means there is no valid
        // token.
        return !TextUtils.isEmpty(getAkaToken());
    }

    public String getAkaToken() {
        return getX3GppAuthenticationResponse().getAkaToken();
    }

    @Override
    public SitServerCommunicationErrorException generateErrorException() {

        // An error already detected by the superclass takes precedence and is returned unchanged.
        SitServerCommunicationErrorException exception = super.generateErrorException();

        if (exception == null) {

            if (!isSuccessful()) {
                // The failure carries the response code from the 3GPP authentication response.
                exception = new SitServerCommunicationErrorException(SitErrorType.AUTHENTICATION,
                                                                     getX3GppAuthenticationResponse().getResponseCode());
            } else {
                // Reached when the response counts as successful, so there is no response code to
                // report and a fixed message is used instead.
                exception = new SitServerCommunicationErrorException(SitErrorType.AUTHENTICATION,
                                                                     "unexpected error");
            }
        }

        return exception;
    }

    public static final Creator<AkaTokenResponseWith3GppAuth> CREATOR = new Creator<AkaTokenResponseWith3GppAuth>() {

        @Override
        public AkaTokenResponseWith3GppAuth createFromParcel(Parcel source) {
            return new AkaTokenResponseWith3GppAuth(source);
        }

        @Override
        public AkaTokenResponseWith3GppAuth[] newArray(int size) {
            return new AkaTokenResponseWith3GppAuth[size];
        }
    };
}
