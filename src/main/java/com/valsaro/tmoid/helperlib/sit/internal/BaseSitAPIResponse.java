/*
 * Forms the common base of the helper library's answers, holding the exception a failed request
 * produced. LocalSitAgent.check reads it back and rethrows it on the caller's side.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcelable;

/**
 * Base of the helper library's answers. A failed request comes back with the exception that
 * stopped it, for the agent to throw on the caller's side.
 */
public abstract class BaseSitAPIResponse implements Parcelable {

    /**
     * Null means the request succeeded. Subclasses write and read it themselves in their parcel
     * code.
     */
    protected Exception agent_exception;

    public Exception getAgentException() {
        return agent_exception;
    }

    /**
     * Package-private, so only classes in this package can record the failure.
     */
    void setAgentException(Exception agentException) {
        this.agent_exception = agentException;
    }
}
