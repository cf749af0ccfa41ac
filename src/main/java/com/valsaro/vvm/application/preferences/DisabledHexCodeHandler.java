package com.valsaro.vvm.application.preferences;

import android.content.Context;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;

/**
 * A DisabledHexCodeHandler is meant to be used throughout the app to update the latest exception code.
 */
public class DisabledHexCodeHandler {

    /**
     * Saves the error together with the current server type, so the stored hex code gets its group
     * from the app's present state.
     */
    public static void setDisabledCode(Context appContext, VVM.ErrorMessages errorMessage) {
        Preferences preferences = Preferences.getPreferences(appContext);
        preferences.setLatestActivationErrorName(errorMessage, HexErrorCodeGenerator.getServerTypeForErrorGroup(appContext.getApplicationContext()));
        VVMLog.v("VVM", "Setting hex code to: " + preferences.getLatestActivationErrorTimeFormatted());
    }
}
