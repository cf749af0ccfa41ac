/*
 * Forms the common base of the requests an agent hands to the helper library. Every request has to
 * expose its AKA token so the library can read it or put in its own. Subclasses call the parcel
 * constructor and readFromParcel/writeToParcel through super first, so any base fields would stay
 * ahead of theirs in the parcel.
 */
package com.valsaro.tmoid.helperlib.sit.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the requests a SIT agent passes to the helper library. It holds no state of its own, so
 * its parcel part is empty; every request carries the AKA token to authenticate with (null lets
 * the library use the one it holds).
 */
public abstract class BaseSitAPIRequest implements Parcelable {

    BaseSitAPIRequest() {
    }

    /**
     * Reads nothing, because the base has no fields to restore.
     */
    BaseSitAPIRequest(Parcel in) {
    }

    /**
     * Public so that a request object can be refilled from a parcel after construction, not only
     * built through the constructor.
     */
    public void readFromParcel(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public abstract String getAkaToken();

    public abstract void setAkaToken(String akaToken);
}
