package com.valsaro.vvm.application.preferences;

import android.content.Context;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;

import java.util.HashMap;

/**
 * A HexErrorCodeGenerator object is used to generate error codes similar to hex numbers.
 * A proper examples would be: 0x02-06-03
 * Formation of the error code:
 *
 * Part 1 : translates to the Error Group of the error (mapped inside private static final HashMap<String, String> ERROR_GROUP)
 * Part 2 : translates to error_type getPrefix section of the errorMessage (mapped inside private static final HashMap<String, String> ERROR_TYPE)
 * Part 3 : the ordinal of the error message, see VVM.ErrorMessages
 */
public class HexErrorCodeGenerator {

    public static final String ERROR_GROUP_GENERIC = "Generic";
    public static final String ERROR_GROUP_XURA = "Xura";
    public static final String ERROR_GROUP_IMAP = "IMAP";
    public static final String ERROR_GROUP_REST = "REST";

    private static final String ERROR_CODE_PREFIX = "0x";
    private static final String ERROR_CODE_DIVIDER = "-";

    /**
     * An unknown server type gives null here, and createErrorCode would then print it as "0xnull".
     */
    private static HashMap<String, String> ERROR_GROUP = new HashMap<String, String>(){{
        put("Generic", "00");
        put("Xura", "01");
        put("IMAP", "02");
        put("REST", "03");
    }};

    /**
     * Keys are the lowercase first word of an ErrorMessages name. A name whose first word is
     * missing here shows as "null" in the type part of the code.
     */
    private static HashMap<String, String> ERROR_TYPE = new HashMap<String, String>(){{
        put("no", "00");
        put("add", "01");
        put("sms", "02");
        put("process", "03");
        put("disabled", "04");
        put("incoming", "05");
        put("initial", "06");
        put("rest", "07");
        put("tmoid", "08");
        put("import", "09");
    }};



    /**
     * Example: group "IMAP" and an error named PROCESS_X with ordinal 3 give "0x02-03-03". The
     * last part comes from the original error's ordinal even when the type was overridden, and
     * ordinals of 100 or more give three digits.
     */
    public String createErrorCode(VVM.ErrorMessages latestError, String ServerType) {

        String errorCode = ERROR_CODE_PREFIX + ERROR_GROUP.get(ServerType);

        // The override changes only the type part of the code, not the ordinal.
        String prefix = getPrefix(overrideLatestErrorMessage(latestError));

        errorCode = errorCode + ERROR_CODE_DIVIDER;
        //append prefix to error code
        errorCode = errorCode + ERROR_TYPE.get(prefix);
        errorCode = errorCode + ERROR_CODE_DIVIDER;

        //append "0" to errorCode if single digit
        if(latestError.ordinal() < 10){
            errorCode = errorCode + "0";
            errorCode = errorCode + latestError.ordinal();
        }else{
            errorCode = errorCode + latestError.ordinal();
        }

        return errorCode;
    }

    private VVM.ErrorMessages overrideLatestErrorMessage(VVM.ErrorMessages latestError) {

        switch (latestError){
            case RETRIEVE_VVM_SERVICE_PROFILE_FAILED:
                //reported with the type of PROCESS_SMS_MISSING_STATUS
                return VVM.ErrorMessages.PROCESS_SMS_MISSING_STATUS;

            default:
                return latestError;
        }
    }

    private String getPrefix(VVM.ErrorMessages latestError) {
        // Example: "TMOID_SIT_ERROR" gives "tmoid". A name without "_" gives the whole name in
        // lowercase.
        return latestError.name().split("_",2)[0].toLowerCase();
    }

    /**
     * A null context falls back to Generic. Otherwise the result is Xura when MVVM is not ready,
     * IMAP on the fallback flow and REST in every other case.
     */
    public static String getServerTypeForErrorGroup(Context context){

        if(context == null){
            return ERROR_GROUP_GENERIC;
        }

        String serverType = "";
        Preferences preferences = Preferences.getPreferences(context);

        if(preferences.isMVVMReady()){
            //here we know we are mvvm
            VMASFallbackFlowController vmasFallbackFlowController = VMASFallbackFlowController.getInstance(context);
            if(vmasFallbackFlowController.isFallbackFlowType()){
                serverType = ERROR_GROUP_IMAP;
            }else{
                serverType = ERROR_GROUP_REST;
            }
        }else{
            serverType = ERROR_GROUP_XURA;
        }

        return serverType;
    }
}
