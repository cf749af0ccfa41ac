/*
 * Records the latest activation error in Preferences from error broadcasts. REST and TMOID actions
 * carry an int code that is mapped to a VVM.ErrorMessages value; the service-profile failure
 * action records a fixed error, and the clear action erases the stored error. Each recorded error
 * is stored together with the current server type from
 * HexErrorCodeGenerator.getServerTypeForErrorGroup, computed from the application context.
 */
package com.valsaro.vvm.application.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVM;

public class HexCodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions not listed here fall through and change nothing.
        switch (intent.getAction()) {
            case "com.valsaro.vvm.intent.REST_ERROR_ACTION":
                // A missing code extra defaults to 0, which matches no case in handleRestError, so
                // nothing is recorded.
                handleRestError(context, intent.getIntExtra("com.valsaro.vvm.intent.REST_ERROR_ACTION_KEY", 0));
                break;
            case "com.valsaro.vvm.intent.TMOID_ERROR_ACTION":
                handleTmoidError(context, intent.getIntExtra("com.valsaro.vvm.intent.TMOID_ERROR_ACTION_KEY", 0));
                break;
            case "com.valsaro.vvm.intent.RETRIEVE_VVM_SERVICE_PROFILE_FAILED":
                // This action needs no code; it always records
                // RETRIEVE_VVM_SERVICE_PROFILE_FAILED.
                getPreferences(context)
                        .setLatestActivationErrorName(VVM.ErrorMessages.RETRIEVE_VVM_SERVICE_PROFILE_FAILED,
                                HexErrorCodeGenerator.getServerTypeForErrorGroup(context.getApplicationContext()));
                break;
            case "com.valsaro.vvm.intent.CLEAR_ERROR_STATE":
                getPreferences(context).clearLatestActivationError();
                break;
        }
    }

    /**
     * Every handler gets Preferences through this public method, so a subclass can return a
     * different instance.
     */
    public Preferences getPreferences(Context context) {
        return Preferences.getPreferences(context);
    }

    /**
     * Maps REST codes 1 to 4 to unauthorized, response error, server error and forbidden; for
     * example code 3 stores REST_SERVER_ERROR.
     */
    private void handleRestError(Context context, int restError) {
        Preferences preferences = getPreferences(context);
        switch (restError) {
            case 1:
                preferences.setLatestActivationErrorName(VVM.ErrorMessages.REST_UNAUTHORIZED,
                        HexErrorCodeGenerator.getServerTypeForErrorGroup(context.getApplicationContext()));
                break;
            case 2:
                preferences.setLatestActivationErrorName(VVM.ErrorMessages.REST_RESPONSE_ERROR,
                        HexErrorCodeGenerator.getServerTypeForErrorGroup(context.getApplicationContext()));
                break;
            case 3:
                preferences.setLatestActivationErrorName(VVM.ErrorMessages.REST_SERVER_ERROR,
                        HexErrorCodeGenerator.getServerTypeForErrorGroup(context.getApplicationContext()));
                break;
            case 4:
                preferences.setLatestActivationErrorName(VVM.ErrorMessages.REST_FORBIDDEN,
                        HexErrorCodeGenerator.getServerTypeForErrorGroup(context.getApplicationContext()));
                break;
            // Unknown codes leave the previously stored error untouched.
            default: break;
        }
    }

    /**
     * Maps TMOID codes 10 to 12; codes outside that range, including the default 0, record
     * nothing.
     */
    private void handleTmoidError(Context context, int tmoidError) {
        Preferences preferences = getPreferences(context);
        switch (tmoidError) {
            case 10:
                preferences.setLatestActivationErrorName(VVM.ErrorMessages.TMOID_SIT_ERROR,
                        HexErrorCodeGenerator.getServerTypeForErrorGroup(context.getApplicationContext()));
                break;
            case 11:
                preferences.setLatestActivationErrorName(VVM.ErrorMessages.TMOID_DEVICE_CONFIG_ERROR,
                        HexErrorCodeGenerator.getServerTypeForErrorGroup(context.getApplicationContext()));
                break;
            case 12:
                preferences.setLatestActivationErrorName(VVM.ErrorMessages.TMOID_MANAGE_PUSHTOKEN_ERROR,
                        HexErrorCodeGenerator.getServerTypeForErrorGroup(context.getApplicationContext()));
                break;
            default: break;
        }
    }

}
