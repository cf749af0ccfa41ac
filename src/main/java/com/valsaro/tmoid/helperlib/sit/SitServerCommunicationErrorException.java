/*
 * Ties a SIT failure to the operation it came from and, when one is known, to a numeric code. The
 * constructor that takes a code builds the message from both: MANAGE_SERVICE_OPERATION with 500
 * gives "MANAGE_SERVICE_OPERATION failed with response code 500". The constructors that take a
 * message set the code to UNDEFINED_ERROR_CODE.
 */
package com.valsaro.tmoid.helperlib.sit;

import com.valsaro.tmoid.helperlib.CommunicationException;

/**
 * The SIT server refused a request or could not be talked to. {@link #getErrorCode()} is the
 * server's response code (or the HTTP status), -1 when the failure carried no code.
 */
public class SitServerCommunicationErrorException extends CommunicationException {

    public static final int UNDEFINED_ERROR_CODE = -1;

    private final SitErrorType sitErrorType;
    private final int errorCode;

    public SitServerCommunicationErrorException(SitErrorType sitErrorType, int errorCode) {
        super(sitErrorType + " failed with response code " + errorCode);
        this.sitErrorType = sitErrorType;
        this.errorCode = errorCode;
    }

    public SitServerCommunicationErrorException(SitErrorType sitErrorType, String message) {
        super(message);
        this.sitErrorType = sitErrorType;
        // Callers can compare getErrorCode() with UNDEFINED_ERROR_CODE to tell a missing code from
        // a real one.
        this.errorCode = UNDEFINED_ERROR_CODE;
    }

    public SitServerCommunicationErrorException(SitErrorType sitErrorType, String message, Throwable cause) {
        super(message, cause);
        this.sitErrorType = sitErrorType;
        this.errorCode = UNDEFINED_ERROR_CODE;
    }

    public SitErrorType getSitErrorType() {
        return sitErrorType;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
