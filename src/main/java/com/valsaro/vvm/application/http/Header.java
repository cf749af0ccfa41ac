package com.valsaro.vvm.application.http;

/**
 * A name and value pair sent as an HTTP request header.
 */
public class Header {

    private final String name;
    private final String value;

    /**
     * @param name  header name, for example "Content-Type"
     * @param value header value, may be null when the value is not available
     */
    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
