/*
 * Handles an IAM connection error broadcast unless the fallback flow controller reports the
 * fallback flow type. In that case it shows a dialog with the error string and records the error
 * in preferences, together with the server error group and a code read from the intent. The
 * context given to the constructor builds the message and the dialog. The broadcast's context
 * drives the fallback check, the group lookup and the preference write.
 */
package com.valsaro.vvm.application.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.activity.dialogs.CommonDialog;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.preferences.HexErrorCodeGenerator;

public class IamConnectionErrorReceiver extends BroadcastReceiver {

    /**
     * Used for the dialog instead of onReceive's context.
     */
    private Context context;

    public IamConnectionErrorReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (VMASFallbackFlowController.getInstance(context).isFallbackFlowType()){

            return;
        }

        // Show the common alert dialog with the IAM connection error message
        String message = this.context.getString(R.string.iam_connection_error);
        CommonDialog alert = getCommonDialog(this.context, message);
        alert.showDialog(true);

        // Get the error details from the intent and populate it in the Preference store
        // for troubleshooting purpose.
        String errorCodeDetails = "00";
        if (intent != null) {
            int intentErrorCode = intent.getIntExtra("com.valsaro.vvm.intent.TMOID_ERROR_RESPONSE_CODE", 0);
            if (intentErrorCode > 0) {
                errorCodeDetails = String.valueOf(intentErrorCode);
            }
        }

        String serverErrorGroup = HexErrorCodeGenerator.getServerTypeForErrorGroup(context);

        // Error message is saved in local preference
        Preferences.getPreferences(context).setLatestActivationErrorName( VVM.ErrorMessages.TMOID_IAM_CONNECTION_ERROR, serverErrorGroup,
                errorCodeDetails);
    }

    /**
     * Building the dialog in a separate protected method lets a subclass supply a different
     * dialog.
     */
    @NonNull
    protected CommonDialog getCommonDialog(Context context, String message) {
        return new CommonDialog(context, message);
    }
}
