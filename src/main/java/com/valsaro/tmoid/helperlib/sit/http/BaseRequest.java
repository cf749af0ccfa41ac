/*
 * Gives every request to the SIT server a JSON form and a Parcelable base. The JSON is built by
 * serializing the whole object with a new Gson instance, so every non-transient field a subclass
 * adds becomes part of the request.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Base of everything sent to the SIT server: a Parcelable whose JSON form is its Gson
 * serialization (field names from the {@code @SerializedName} annotations).
 */
public abstract class BaseRequest implements Parcelable {

    /**
     * Builds a new Gson on each call, so no serializer state is shared between requests.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
