/*
 * Enumerates the events that can put the app into the fallback flow; each constant carries whether
 * it forces fallback when published to the controller singleton.
 */
package com.valsaro.vvm.application.nmsFallback;

import android.content.Context;

public enum EventType {
    DEFAULT(false),
    SIT_CONNECTION_ERROR(true),
    SIT_ERROR(true),
    DEVICE_CONFIG_ERROR(true),
    DEVICE_CONFIG_EMPTY(true);

    boolean isFallbackNeeded;

    EventType(boolean isFallbackNeeded) {
        this.isFallbackNeeded = isFallbackNeeded;
    }


    /**
     * Returns the constant itself, so a caller can publish and keep the value in one expression.
     */
    public EventType publish (Context context){
        VMASFallbackFlowController.getInstance(context).setEventType(this);
        return this;
    }

}
