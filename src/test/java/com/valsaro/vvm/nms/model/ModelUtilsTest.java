/*
 * Checks that ModelUtils looks up and replaces the values in an Attributes list parsed by Gson,
 * matching names without regard to case. It also checks that a name that is not there gives an
 * empty array on lookup and is not added on update.
 */
package com.valsaro.vvm.nms.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.valsaro.vvm.nms.model.json.Attributes;

import org.junit.Test;

public class ModelUtilsTest {

    private static final String JSON = "{\"attribute\":[{\"name\":\"From\",\"value\":[\"tel:+15550100\"]},"
            + "{\"name\":\"MessageContext\",\"value\":[\"voice-message\"]}]}";

    @Test
    public void attributesOfAnNmsMessageAreFoundByNameWithoutRegardToCase() {
        Attributes attributes = new Gson().fromJson(JSON, Attributes.class);

        assertArrayEquals(new String[]{"tel:+15550100"}, ModelUtils.getAttributeValues(attributes, "from"));
        assertEquals(0, ModelUtils.getAttributeValues(attributes, "Subject").length);

        ModelUtils.updateAttribute(attributes, "messagecontext", new String[]{"x-voice-grtng"});
        assertArrayEquals(new String[]{"x-voice-grtng"}, ModelUtils.getAttributeValues(attributes, "MessageContext"));
        ModelUtils.updateAttribute(attributes, "Missing", new String[]{"a"});
        // Still the two attributes from JSON, because updating "Missing" found no match and
        // appended nothing.
        assertEquals(2, attributes.attribute.size());
    }
}
