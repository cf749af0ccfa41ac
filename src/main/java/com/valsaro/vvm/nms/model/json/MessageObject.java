/*
 * Model of one stored message: its attributes, flags, server URLs, payload parts and parent
 * folder. Helpers read attribute values by case-insensitive name and append new attributes,
 * creating the Attributes wrapper and its list when they are missing.
 */
package com.valsaro.vvm.nms.model.json;

import com.valsaro.vvm.application.mail.Flag;

import java.util.ArrayList;
import java.util.Arrays;

public class MessageObject {
    public Attributes attributes;
    public Flags flags;
    public String resourceURL;
    public String payloadURL;
    public String path;
    public String correlationId;
    public PayloadPart payloadPart[];
    public String parentFolder;
    public String parentFolderPath;

    /**
     * Matches the flag's label against the stored labels; flags and its array must both be
     * non-null.
     */
    public boolean hasFlag(Flag flag) {
        return Arrays.asList(flags.flag).contains(flag.getLabel());
    }

    public MessageObject() {
    }

        /**
         * The first case-insensitive match is returned. With no attributes or no match, the result
         * is an empty array, not null.
         */
        public String[] getAttribute(AttributeNames key)
        {
            if(attributes != null && attributes.attribute != null) {
                for (Attribute attribute : attributes.attribute) {
                    if (attribute.name.equalsIgnoreCase(key.toString())) {
                        return attribute.value;
                    }
                }
            }
            return new String[0];
        }

    public String getSingleAttribute(AttributeNames key) {
        // Only the first value is used, so To with two recipients yields the first recipient, and
        // a missing attribute yields "".
        String[] values = getAttribute(key);

        // no value present for this attribute
        if (values.length < 1) {
            return "";
        }

        return values[0];
    }

    public void addAttribute(AttributeNames name, String... values) {
        if (this.attributes == null) {
            this.attributes = new Attributes();
        }

        if (this.attributes.attribute == null) {
            this.attributes.attribute = new ArrayList<>();
        }

        // Appends even when the name already exists, and getAttribute then keeps returning the
        // earlier entry.
        this.attributes.attribute.add(new Attribute(name.toString(), values));
    }
}
