package com.valsaro.tmoid.agent;

/**
 * Call manager of the sign-in agent, created once per process by {@link IAMAgentStateHolder}.
 */
public class IAMAgentCallManager {
}
