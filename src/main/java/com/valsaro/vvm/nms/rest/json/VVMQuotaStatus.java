/*
 * Maps a quota status object holding attributes; toString prints them inside VVMQuotaStatus{...}.
 */
package com.valsaro.vvm.nms.rest.json;

import com.valsaro.vvm.nms.model.json.Attributes;

public class VVMQuotaStatus {


    public Attributes attributes; 
    
	@Override
	public String toString() {
		return "VVMQuotaStatus{" +
				"attributes=" + attributes +
				'}';
	}
}
