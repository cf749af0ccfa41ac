/*
 * Checked exception carrying only a message. There is no constructor that takes a cause.
 */
package com.valsaro.tmoid.helperlib;

/**
 * The request was canceled before it completed.
 */
public class RequestCanceledException extends Exception {

    public RequestCanceledException(String message) {
        super(message);
    }
}
