/*
 * Event list; tryToParse requires a non-empty nmsEvent array here.
 */
package com.valsaro.vvm.application.gcm.json;

public class NmsEventList{
    public Content content;
    public NmsEvent[] nmsEvent;
}
