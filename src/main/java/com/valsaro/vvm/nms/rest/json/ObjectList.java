package com.valsaro.vvm.nms.rest.json;

import com.valsaro.vvm.nms.model.json.MessageObject;

// JSON Object class used to map from JSON response
public class ObjectList {
	/**
	 * cursor may be sent back as fromCursor to fetch the next page.
	 */
	public MessageObject[] object;
	public String cursor;
}
