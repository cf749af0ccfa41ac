/*
 * Pairs the HTTP status code of a service-profile request with an optional error text and parsed
 * profile; toString prints all three, with "null" standing in for an absent profile.
 */
package com.valsaro.vvm.nms.model;

import com.valsaro.vvm.nms.rest.json.VVMServiceProfile;

/**
 * Wrapper for the service profile and error status
 */
public class VVMServiceProfileResponse {
	public int code;
	public String error;
	public VVMServiceProfile profile;

	public VVMServiceProfileResponse(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "VVMServiceProfileResponse{" +
				"code=" + code +
				",error=" + error +
				",profile=" + stringifyProfile() +
				'}';
	}

	private String stringifyProfile() {
		return profile != null ? profile.toString() : "null";
	}
}
