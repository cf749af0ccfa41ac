/*
 * Recipient entry; tryToParse rejects the whole push if any recipient lacks a uri.
 */
package com.valsaro.vvm.application.gcm.json;

import java.io.Serializable;

public class Recipient implements Serializable{
    public String name;
    public String uri;
}
