/*
 * Wraps a quota status held in the field named folder.
 */
package com.valsaro.vvm.nms.rest.json;

public class VVMQuotaStatusWrapper {
	public VVMQuotaStatus folder;

	@Override
	public String toString() {
		return "VVMQuotaStatusWrapper {" + "vvmQuotaSatus=" + folder + '}';
	}
}
