/*
 * Matches JSON wrapped under "push-message"; parseJson falls back to bare parsing when this is
 * null.
 */
package com.valsaro.vvm.application.gcm.json;

import com.google.gson.annotations.SerializedName;

public class PushMessageWrapper {
    @SerializedName("push-message")
    public PushMessage pushMessage;
}
