// Local stand-in for AppDynamics' generated BuildInfo (the AppDynamics runtime is not served here).
package com.appdynamics.eumagent.runtime;

/**
 * Holds the build marker that the instrumented classes set in their static initialisers.
 */
public final class BuildInfo {

    public static boolean appdynamicsGeneratedBuildId_8cd589a9_4c91_4318_a1fe_98f361b22d51;

    private BuildInfo() {
    }
}
