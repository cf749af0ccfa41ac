/*
 * Holds a parsed provisioning reply and the open-element flags used while parsing it.
 */
package com.gardeza.service.vvm.provisioning;

import android.text.TextUtils;

public class ProvisioningApiResponse {
    public String returnCode = "-1234";
    public String errorMsg;
    public boolean isEligibleForFreeTrial;
    public boolean hasPVM;
    public boolean isSuccess;
    public boolean inReturnCode;
    public boolean inErrorMsg;

    /**
     * False for the default "-1234", since the minus sign is not a digit.
     */
    public boolean isReturnCodeValid() {
        return TextUtils.isDigitsOnly(returnCode);
    }
}
