/*
 * Maps a service profile object holding attributes; toString prints them inside
 * VVMServiceProfile{...}.
 */
package com.valsaro.vvm.nms.rest.json;

import com.valsaro.vvm.nms.model.json.Attributes;

public class VVMServiceProfile {

    public Attributes attributes;

	@Override
	public String toString() {
		return "VVMServiceProfile{" +
				"attributes=" + attributes +
				'}';
	}
}
