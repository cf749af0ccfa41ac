/*
 * Base class of SitIccException, SitMobileDataConnectionException and
 * SitServerCommunicationErrorException. The two-argument constructor keeps the underlying cause.
 */
package com.valsaro.tmoid.helperlib;

/**
 * Generic network communication failure between the helper library, its agent and the server.
 */
public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
