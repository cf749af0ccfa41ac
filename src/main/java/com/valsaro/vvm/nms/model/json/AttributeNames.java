/*
 * Names of message attributes, each tied to its header-style spelling. toString returns that
 * spelling, which is what the factories store and what lookups compare case-insensitively.
 */
package com.valsaro.vvm.nms.model.json;

/**
 * Enumeration of MessageObject Attributes returned by NMS
 */
public enum AttributeNames {
    CONTENT_DURATION("Content-Duration"),
    CONTENT_TYPE("Content-Type"),
    MESSAGE_ID("Message-Id"),
    MESSAGE_CONTEXT("Message-Context"),
    TRANSCRIPTION_STATE("X-Transcription-State"),
    TRANSCRIPTION_RESULT("X-Transcription-Result"),
    X_CNS_GREETING_TYPE("X-CNS-Greeting-Type"),
    TO("To"),
    DATE("Date"),
    FROM("From"),
    SUBJECT("Subject");

    private final String name;

    AttributeNames(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
