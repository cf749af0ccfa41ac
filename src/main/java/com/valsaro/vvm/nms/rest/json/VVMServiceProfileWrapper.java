/*
 * Wraps the service profile held in the vvmserviceProfile field of a response.
 */
package com.valsaro.vvm.nms.rest.json;

public class VVMServiceProfileWrapper {

    public VVMServiceProfile vvmserviceProfile;

	@Override
	public String toString() {
		return "VVMServiceProfileWrapper{" + 
				"vvmserviceProfile=" + vvmserviceProfile +
				'}';
	}
	
}
