/*
 * Unchecked exception that prefixes every message with the shared text from Errors; constructors
 * given a cause keep it as the chained cause.
 */
package com.valsaro.vvm.application.errors;

public class ApplicationRuntimeException extends RuntimeException {

    public ApplicationRuntimeException(String arg) {
        super(Errors.SERIOUS_PROBLEM_MESSAGE + " " + arg);
    }

    public ApplicationRuntimeException(Throwable cause) {
        super(Errors.SERIOUS_PROBLEM_MESSAGE, cause);
    }

    public ApplicationRuntimeException(String message, Throwable cause) {
        super(Errors.SERIOUS_PROBLEM_MESSAGE + " " + message, cause);
    }

}
