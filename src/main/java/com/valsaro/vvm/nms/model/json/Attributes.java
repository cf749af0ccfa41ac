/*
 * Holds the list of Attribute entries in a message's JSON.
 */
package com.valsaro.vvm.nms.model.json;

import java.util.Arrays;
import java.util.List;

public class Attributes {
	public List<Attribute> attribute;
	
	public Attributes() {
	}

	public List<Attribute> getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when the list is null.
        return "Attributes{" +
                "attribute=" + Arrays.toString(attribute.toArray()) +
                '}';
    }
}
