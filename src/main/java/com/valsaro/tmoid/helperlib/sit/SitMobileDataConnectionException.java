/*
 * Subclass of CommunicationException that carries only a message, so callers that catch the base
 * type also receive it.
 */
package com.valsaro.tmoid.helperlib.sit;

import com.valsaro.tmoid.helperlib.CommunicationException;

/**
 * The SIT server could not be reached over the mobile data network (mobile data is off, or no
 * cellular network came up in time).
 */
public class SitMobileDataConnectionException extends CommunicationException {

    public SitMobileDataConnectionException(String message) {
        super(message);
    }
}
