package com.valsaro.tmoid.helperlib;

/**
 * Where the agent that serves a helper library connection runs.
 */
public enum AgentServiceConnectionMode {
    /**
     * The agent runs inside the calling application's process and talks to the server itself.
     */
    LOCAL
}
