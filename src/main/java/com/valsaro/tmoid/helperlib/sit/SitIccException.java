/*
 * CommunicationException for SIM failures. EapAkaChallenge.createResponse throws it when the SIM's
 * answer is not Base64, is refused or is truncated.
 */
package com.valsaro.tmoid.helperlib.sit;

import com.valsaro.tmoid.helperlib.CommunicationException;

/**
 * The SIM (ICC) could not give what EAP-AKA needs: no subscriber identity, or no answer to the
 * authentication challenge.
 */
public class SitIccException extends CommunicationException {

    public SitIccException(String message) {
        super(message);
    }

    public SitIccException(String message, Throwable cause) {
        super(message, cause);
    }
}
