/*
 * Object carried by an event; which fields tryToParse requires depends on its role.
 */
package com.valsaro.vvm.application.gcm.json;

public class PNObject {
    public Message message;
    public String correlationId;
    public String parentFolder;
    public String resourceURL;
    public Flags flags;
}
