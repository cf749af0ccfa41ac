/*
 * Error whose message always starts with the shared prefix from Errors; the string constructor
 * appends its text after a space.
 */
package com.valsaro.vvm.application.errors;

public class ApplicationError extends Error {

    public ApplicationError(String arg) {
        super(Errors.SERIOUS_PROBLEM_MESSAGE + " " + arg);
    }

    public ApplicationError(Throwable cause) {
        super(Errors.SERIOUS_PROBLEM_MESSAGE, cause);
    }
}
