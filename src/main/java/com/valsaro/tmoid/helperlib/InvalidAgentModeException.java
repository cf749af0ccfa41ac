/*
 * Checked exception carrying only a message, for an operation that the agent's current mode
 * refuses.
 */
package com.valsaro.tmoid.helperlib;

/**
 * The operation is not available in the mode the agent runs in.
 */
public class InvalidAgentModeException extends Exception {

    public InvalidAgentModeException(String message) {
        super(message);
    }
}
