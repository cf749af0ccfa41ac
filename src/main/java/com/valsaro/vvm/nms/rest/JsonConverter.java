/*
 * Thin Gson wrappers: fromJson turns a JSON string into an instance of the given class and toJson
 * serializes any object, each building a new Gson per call.
 */
package com.valsaro.vvm.nms.rest;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valsaro.vvm.application.VVMLog;

/**
 * Utility class for basic json serialization and deserialization
 */
public class JsonConverter<T> {
    private static final String TAG = JsonConverter.class.getSimpleName();

    public static <T> T fromJson(String json, Class<T> clazz) {
        // A null input, and malformed JSON that Gson reports as JsonSyntaxException, both return
        // null, so callers must check the result.
        if (json == null) {
            return null;
        }

        try {
            Gson gson = new Gson();
            return gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            VVMLog.e(TAG, "Unable to parse json response for class " + clazz.getSimpleName() + ", message: " + e.getMessage(), e);
            return null;
        }
    }

    public static <T> String toJson(T entity) {
        Gson gson = new Gson();
        return gson.toJson(entity);
    }
}
