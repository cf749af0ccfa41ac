/*
 * Dialog configuration for the system-permissions variant: the message lists the permissions named
 * in the launching intent, and the close button uses the exit label.
 */
package com.valsaro.vvm.application.permissions;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;

/**
 * SystemPermissionsDialogConfiguration can be used to handle the permissions configurations for system permissions
 */
public class SystemPermissionsDialogConfiguration extends PermissionsDialogConfiguration {

    SystemPermissionsDialogConfiguration(PermissionsMissingDialog context) {
        super(context);
    }

    @Override
    CharSequence getDialogMessageText(String[] missingPermissions) {
        StringBuilder sbMissingPermissions = new StringBuilder();
        for (String missingPermission : missingPermissions) {
            sbMissingPermissions.append("@").append(PermissionHandler.getPermissionSimpleName(missingPermission)).append(", ");
        }
        int finalCommaIdx = sbMissingPermissions.lastIndexOf(", ");
        if (finalCommaIdx != -1) {
            sbMissingPermissions.delete(finalCommaIdx, sbMissingPermissions.length());
        }
        // The joined names fill the placeholder of the instructions string, and the result is
        // styled with the accent styling.
        return Utility.applyStyle(String.format(
                        mContext.getString(R.string.dialog_request_non_critical_permissions_instructions),
                        sbMissingPermissions.toString()
                ),
                getTmoAccentStyling()
        );
    }

    @Override
    String getDialogCloseButtonText() {
        return mContext.getString(R.string.dialog_request_permissions_button_exit);
    }

    @Override
    String[] getMissingPermissions() {
        // Returns the array the intent was launched with, as given, without re-checking it against
        // currently granted permissions.
        return mContext.getIntent().getStringArrayExtra(PermissionsMissingDialog.EXTRAS_NON_CRITICAL_PERMISSIONS_MISSING);
    }
}
