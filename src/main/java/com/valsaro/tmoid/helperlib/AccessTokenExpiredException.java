/*
 * Checked exception that carries only a message, so callers must catch it or declare it.
 */
package com.valsaro.tmoid.helperlib;

/**
 * The access token used for the request has expired.
 */
public class AccessTokenExpiredException extends Exception {

    public AccessTokenExpiredException(String message) {
        super(message);
    }
}
