/*
 * Builds an HTTP PUT request that sets whether voicemail-to-email is on and which addresses
 * receive it, sent as an XML body with an application/xml content type. The URL is fixed when the
 * class loads, with an optional vm2webid query parameter, and the body is built once in the
 * constructor and returned unchanged by getRequestEntityString.
 */
package com.valsaro.vvm.application.myaccount;

import android.text.TextUtils;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.http.Header;
import com.valsaro.vvm.application.http.VVMHttpRequest;

import java.util.ArrayList;

public class PutVM2EmailRequest extends VVMHttpRequest {

    private static final String TAG = PutVM2EmailRequest.class.getSimpleName();

    public static final String METHOD_PATH = "PutVm2Email.xml";

    /**
     * Evaluated once when the class is initialised, so later changes to VWIService's host server
     * do not reach this URL.
     */
    private static final String RESOURCE_URL = VWIService.getHostServer() + METHOD_PATH;

    public static final String PUT_VM2EMAIL_REQUEST_ENTITY = "<vm2emailstatus><vm2EmailEnabled>%s</vm2EmailEnabled><vm2EmailAddresses>%s</vm2EmailAddresses></vm2emailstatus>";

    public PutVM2EmailRequest(String vmWebId, boolean bEnabled, ArrayList<String> emailList) {
        requestMethod = "PUT";

        if (vmWebId != null && !vmWebId.isEmpty()) {
            // For example id "42" gives RESOURCE_URL + "?vm2webid=42"; the id is appended as
            // given, with no URL encoding.
            url = RESOURCE_URL + "?vm2webid=" + vmWebId;
        } else {
            url = RESOURCE_URL;
        }

        try {
            String emailAddresses = "";

            // Addresses are sent only when the feature is enabled, so a disabled request carries
            // an empty vm2EmailAddresses element.
            if (bEnabled && emailList != null) {
                for (int i = 0; i < emailList.size(); ++i) {
                    String emailAddress = emailList.get(i);
                    // Escape XML special characters before embedding the address
                    if (emailAddress != null) {
                        emailAddress = TextUtils.htmlEncode(emailAddress);
                    }
                    emailAddresses = emailAddresses +
                            "<vm2EmailAddress>" + emailAddress + "</vm2EmailAddress>";
                }
            }

            // %s prints the boolean as "true" or "false"; enabled with the single address "a@b"
            // gives
            // <vm2EmailEnabled>true</vm2EmailEnabled><vm2EmailAddresses><vm2EmailAddress>a@b</vm2EmailAddress></vm2EmailAddresses>
            // inside vm2emailstatus.
            String entity = String.format(PUT_VM2EMAIL_REQUEST_ENTITY, bEnabled, emailAddresses);

            requestEntityString = entity;

            VVMLog.d(TAG, entity);
        } catch (Exception e) {
            VVMLog.e("VVM", e.toString(), e);
        }

        // The Content-Type header is added even when building the body threw, in which case this
        // constructor has not set requestEntityString.
        headers.add(new Header("Content-Type", "application/xml"));
    }


    @Override
    public String getRequestEntityString() {
        return requestEntityString;
    }
}
