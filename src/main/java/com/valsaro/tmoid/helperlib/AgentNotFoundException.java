/*
 * Thrown by SitAgentServiceConnection's constructor for any mode other than LOCAL. It carries only
 * a message.
 */
package com.valsaro.tmoid.helperlib;

/**
 * No agent is available for the requested connection mode.
 */
public class AgentNotFoundException extends Exception {

    public AgentNotFoundException(String message) {
        super(message);
    }
}
