/*
 * Holds the HTTP status code of a quota request with an optional error text and parsed quota, and
 * prints all three for logging, showing "null" when there is no quota.
 */
package com.valsaro.vvm.nms.model;

import com.valsaro.vvm.nms.rest.json.VVMQuotaStatus;

/**
 * Wrapper for the quota and error status
 */
public class VVMQuotaStatusResponse {
	public int code;
	public String error;
	public VVMQuotaStatus quota;

	public VVMQuotaStatusResponse(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "VVMQuotaStatusResponse {" +
				"code=" + code +
				",error=" + error +
				",quota=" + stringifyQuota() +
				"}";
	}

	private String stringifyQuota() {
		return quota != null ? quota.toString() : "null";
	}
}
