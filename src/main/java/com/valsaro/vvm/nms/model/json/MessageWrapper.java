/*
 * Envelope holding a single MessageObject under the JSON key "object".
 */
package com.valsaro.vvm.nms.model.json;

public class MessageWrapper {
	public MessageObject object;

	public MessageWrapper(){
	}
}
