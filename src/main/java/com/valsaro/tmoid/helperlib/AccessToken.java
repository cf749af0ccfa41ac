/*
 * Immutable pair of an access token and the refresh token that renews it. Only the access token
 * has a getter.
 */
package com.valsaro.tmoid.helperlib;

/**
 * OAuth access token handed out by the sign-in agent, with the refresh token that renews it.
 */
public class AccessToken {

    private final String token;
    private final String refreshToken;

    public AccessToken(String token, String refreshToken) {
        this.token = token;
        this.refreshToken = refreshToken;
    }

    public String getToken() {
        return token;
    }
}
