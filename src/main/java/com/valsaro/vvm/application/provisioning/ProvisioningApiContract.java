package com.valsaro.vvm.application.provisioning;

/**
 * Tag names and values used in the provisioning API response.
 */
public interface ProvisioningApiContract {
	
	 /**
	  * Compared against SAX local names, so these must match the element names in the response
	  * exactly.
	  */
	 final String TAG_RETURN_CODE = "returnCode";
	 final String TAG_ERROR_MESSAGE = "errorMsg";

	    /**
	     * Return code for success from the provisioning API.
	     */
	    String RETURN_CODE_VALUE_SUCCESS = "200";
}
