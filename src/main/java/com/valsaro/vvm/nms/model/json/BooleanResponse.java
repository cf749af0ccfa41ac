package com.valsaro.vvm.nms.model.json;

/**
 * Model class encapsulating the boolean response
 */
public class BooleanResponse {
	/**
	 * Pairs the outcome with the HTTP status code behind it.
	 */
	public boolean result;
	public int code;

	public BooleanResponse(boolean result, int code){
		this.result = result;
		this.code = code;
	}
}
