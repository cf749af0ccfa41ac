/*
 * Immutable pair of a token and its expiration time. The expiration stays a string, so callers
 * parse it themselves when they need a time.
 */
package com.valsaro.tmoid.helperlib.sit;

/**
 * A session instance token issued by the SIT server, with its expiration time as the server sent
 * it (ISO 8601, e.g. "2030-01-31T06:45:30Z").
 */
public class SessionInstanceToken {

    private final String token;
    private final String tokenExpirationTime;

    public SessionInstanceToken(String token, String tokenExpirationTime) {
        this.token = token;
        this.tokenExpirationTime = tokenExpirationTime;
    }

    public String getToken() {
        return token;
    }

    public String getTokenExpirationTime() {
        return tokenExpirationTime;
    }
}
