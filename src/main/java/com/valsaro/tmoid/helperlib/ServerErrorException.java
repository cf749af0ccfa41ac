/*
 * Checked exception carrying only a message, with no response code attached.
 */
package com.valsaro.tmoid.helperlib;

/**
 * The server answered a request with an error.
 */
public class ServerErrorException extends Exception {

    public ServerErrorException(String message) {
        super(message);
    }
}
