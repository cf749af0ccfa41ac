package com.valsaro.vvm.application.provisioning;

import android.text.TextUtils;

public class ProvisioningApiResponse {
	
    /**
     * Sentinel left in returnCode until a returnCode element supplies text; the leading minus sign
     * makes isReturnCodeValid false.
     */
    public static final String NOT_INITIALIZED_RETURN_CODE = "-1234";

    /**
     * A flag that indicates if the parsing logic is inside the 'returnCode'
     * XML tag and the value needs to be cached.
     */
    public boolean inReturnCode = false;
    
    /**
     * A flag that indicates if the parsing logic is inside the 'errorMsg' XML
     * tag and the value needs to be cached.
     */
    public boolean inErrorMsg = false;

    /**
     * A flag that will be true if the provisioning API returned a success status.
     * The SAX handler methods parse the XML returned from the API to set this value.
     */
    public boolean isSuccess;

    /**
     * This flag will be set to true if the provisioning API tells us that the line 
     * is eligible for a free trial of the PVVM service. 
     */
    public boolean isEligibleForFreeTrial;
    
    /**
     * This flag will be set to true if the provisioning API tells us that the line
     * already has the PVVM service.
     */
    public boolean hasPVM;

    /**
     * The return code parsed from the response; 200 means success. 
     */
    public String returnCode = NOT_INITIALIZED_RETURN_CODE;
    
    /**
     * The message string that corresponds to the returnCode value. 
     */
    public String errorMsg;
    
    /**
     * True only for an all-digit code, so the sentinel "-1234" fails while "200" passes.
     */
    public boolean isReturnCodeValid() 
    {
    	return TextUtils.isDigitsOnly(returnCode);
    }
}
