/*
 * Checked exception carrying only a message. It has no fields naming the missing state.
 */
package com.valsaro.tmoid.helperlib;

/**
 * The agent lacks the state (configuration, credentials) that the requested operation needs.
 */
public class InvalidStateException extends Exception {

    public InvalidStateException(String message) {
        super(message);
    }
}
