/*
 * Builds the dialog content for missing critical permissions. The message is a bulleted list of
 * simple permission names placed between a request message and instructions, followed by an exit
 * button label. The permission list comes from the handler's current critical check.
 */
package com.valsaro.vvm.application.permissions;

import android.text.Html;
import android.text.SpannableString;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;

class CriticalPermissionsDialogConfiguration extends PermissionsDialogConfiguration {
    private static final String BULLET_ENTRY = "&#8226; %s<br/>";


    protected CriticalPermissionsDialogConfiguration(PermissionsMissingDialog mContext) {
        super(mContext);
    }

    @Override
    CharSequence getDialogMessageText(String[] missingPermissionArray) {
        // An empty array leaves the list blank, so the message still shows both surrounding
        // paragraphs with empty lines between them.
        String res = "";
        for(String permission: missingPermissionArray) {
            res += String.format(BULLET_ENTRY, PermissionHandler.getPermissionSimpleName(permission));
        }
        // Html.fromHtml turns each bullet entity into a bullet character and each br into a line
        // break. toString then drops the markup, leaving one plain line per permission.
        res = Html.fromHtml(res).toString();

        String content = String.format("%s\n\n%s\n%s"
                , mContext.getString(R.string.dialog_request_permissions_message)
                , res
                , mContext.getString(R.string.dialog_request_critical_permissions_instructions));

        return new SpannableString(Utility.applyStyle(content, getTmoAccentStyling()));
    }

    @Override
    String getDialogCloseButtonText() {
        return mContext.getString(R.string.dialog_request_permissions_button_exit);
    }

    @Override
    String[] getMissingPermissions() {
        return PermissionHandler.getInstance().checkMissingCriticalPermissions();
    }

}
