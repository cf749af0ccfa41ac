/*
 * Reads the answer to a multi-request in which slot 0 answers the authentication and later slots
 * answer the operations. The index mapping is done on top of MultiResponse's getResponse. The
 * authentication answer is parsed once and then cached. Success and error reporting both start
 * from it, so a failed or missing authentication overrides the operation answers.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.tmoid.helperlib.sit.SitErrorType;
import com.valsaro.tmoid.helperlib.sit.SitServerCommunicationErrorException;

/**
 * Answer to a {@link MultiRequestWith3GppAuth}: the first entry answers the 3gppAuthentication
 * request, the following entries answer the requests added after it, in the same order.
 */
public class MultiResponseWith3GppAuth extends MultiResponse {

    /**
     * A cache filled on first use. It is not written to the parcel, so an unparceled copy rebuilds
     * it from the stored responses.
     */
    private X3GppAuthenticationResponse x3GppAuthenticationResponse;

    public MultiResponseWith3GppAuth() {
    }

    protected MultiResponseWith3GppAuth(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<MultiResponseWith3GppAuth> CREATOR = new Parcelable.Creator<MultiResponseWith3GppAuth>() {
        @Override
        public MultiResponseWith3GppAuth createFromParcel(Parcel in) {
            return new MultiResponseWith3GppAuth(in);
        }

        @Override
        public MultiResponseWith3GppAuth[] newArray(int size) {
            return new MultiResponseWith3GppAuth[size];
        }
    };

    /**
     * The answer to the 3gppAuthentication request, null when the server sent none.
     */
    public X3GppAuthenticationResponse getX3GppAuthenticationResponse() {
        if (x3GppAuthenticationResponse == null) {
            // Only a non-null result stays cached. When the server sent no entry, each call tries
            // the parse again.
            x3GppAuthenticationResponse = getResponse(0, X3GppAuthenticationResponse.class);
        }
        return x3GppAuthenticationResponse;
    }

    /**
     * The answer to the request that was added at {@code index} after the 3gppAuthentication
     * request (0 = the first one), null when the server sent none.
     */
    public <T extends Response> T getOperationResponse(int index, Class<T> classType) {
        // Shifts past the authentication slot. For example, index 0 reads entry 1 and index 2
        // reads entry 3.
        return getResponse(index + 1, classType);
    }

    /**
     * True when the server accepted the device's authentication.
     */
    public boolean isSuccessful() {
        X3GppAuthenticationResponse authenticationResponse = getX3GppAuthenticationResponse();
        // A missing authentication answer counts as failure, not success.
        return authenticationResponse != null && authenticationResponse.isSuccessful();
    }

    @Override
    public SitServerCommunicationErrorException generateErrorException() {
        // An error the base class finds takes priority. The authentication answer is only
        // consulted when the base class reports none.
        SitServerCommunicationErrorException exception = super.generateErrorException();
        if (exception == null && !isSuccessful()) {
            X3GppAuthenticationResponse authenticationResponse = getX3GppAuthenticationResponse();
            // Prefers the authentication answer's own error. When there is no authentication entry
            // at all, an AUTHENTICATION-type error is built here instead.
            exception = authenticationResponse != null
                    ? authenticationResponse.generateErrorException()
                    : new SitServerCommunicationErrorException(SitErrorType.AUTHENTICATION, "no 3gppAuthentication response");
        }
        return exception;
    }
}
