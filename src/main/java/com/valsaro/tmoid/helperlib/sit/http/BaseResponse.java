/*
 * Gives every answer from the SIT server the same JSON and Parcelable base as requests. The JSON
 * is again a full Gson serialization of the object.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Base of everything received from the SIT server: a Parcelable read from JSON with Gson.
 */
public abstract class BaseResponse implements Parcelable {

    /**
     * Serializes whatever fields the subclass holds, including ones Gson filled from the server's
     * answer.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
