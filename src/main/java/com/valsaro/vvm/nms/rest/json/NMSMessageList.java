package com.valsaro.vvm.nms.rest.json;

// JSON Object class used to map JSON response
public class NMSMessageList {
	/**
	 * Top level of a message list JSON response.
	 */
	public ObjectList objectList;
}
