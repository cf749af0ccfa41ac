/*
 * Lets Retrofit send and receive String bodies as raw text. For a String request parameter it
 * wraps the text in a JSON-typed RequestBody, and for a String return type it reads the whole
 * response body into a String. For any other type both methods return null, which makes Retrofit
 * ask the next registered converter factory.
 */
package com.valsaro.vvm.nms.rest;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter for String bodies. The NMS calls take and return JSON text: NMSService turns
 * its objects into a String with JsonConverter before the call and parses the String it gets back,
 * so this factory only moves the text into and out of the HTTP body. Other types are left to the
 * other converters.
 */
public class ToStringConverterFactory extends Converter.Factory {

    /** Request bodies are JSON documents made by JsonConverter. */
    static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // Only the exact type String is handled; generic or other types fall through to the null
        // below.
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws IOException {
                    // string() reads the entire body into memory. Closing in finally releases the
                    // response even when reading throws.
                    try {
                        return value.string();
                    } finally {
                        value.close();
                    }
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<String, RequestBody>() {
                @Override
                public RequestBody convert(String value) {
                    // The text is sent unchanged, so the caller must already have made it valid
                    // JSON.
                    return RequestBody.create(MEDIA_TYPE, value);
                }
            };
        }
        return null;
    }
}
