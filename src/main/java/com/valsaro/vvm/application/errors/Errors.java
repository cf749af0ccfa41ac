/*
 * Holds the prefix text used by both application error types.
 */
package com.valsaro.vvm.application.errors;

public class Errors {

    public static final String SERIOUS_PROBLEM_MESSAGE = "Serious problem in application happened.";

}
