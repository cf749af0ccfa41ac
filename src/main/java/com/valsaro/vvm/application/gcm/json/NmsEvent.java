/*
 * A single event; tryToParse accepts at most one of its three objects being set.
 */
package com.valsaro.vvm.application.gcm.json;

public class NmsEvent {
    public PNObject changedObject;
    public PNObject deletedObject;
    public PNObject notifyObject;
}
