/*
 * Gson model for a flag list; tryToParse rejects one that is present but empty.
 */
package com.valsaro.vvm.application.gcm.json;

public class Flags {
    public String[] flag;
}
