/*
 * Dialog content for missing non-critical permissions, built from the permission list passed in
 * the launching intent. The message joins the distinct permission groups, each prefixed with @,
 * into a comma-separated list inside an instructions string. getMissingPermissions filters the
 * original list again against current grants, so permissions granted since launch drop out.
 */
package com.valsaro.vvm.application.permissions;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class NonCriticalPermissionsDialogConfiguration extends PermissionsDialogConfiguration {
    private final String[] mOriginalListOfMissingPermissions;

    NonCriticalPermissionsDialogConfiguration(PermissionsMissingDialog mContext) {
        super(mContext);

        // The extra is read once at construction, and getMissingPermissions iterates it, so the
        // launching intent must carry it.
        mOriginalListOfMissingPermissions = mContext.getIntent().getStringArrayExtra("NonCriticalPermissionsMissing");
    }

    @Override
    CharSequence getDialogMessageText(String[] missingPermissionArray) {
        final Set<String> permissionGroups = PermissionHandler.getPermissionGroups(missingPermissionArray);
        StringBuilder sb = new StringBuilder();
        for(String group: permissionGroups) {
            sb.append("@");
            sb.append(group);
            sb.append(", ");
        }

        //remove trailing ', ' chars
        int lastIndexOf = sb.lastIndexOf(", ");
        // Example: groups A and B first build "@A, @B, ", and deleting from the last ", " leaves
        // "@A, @B". An empty set contains no separator, so nothing is deleted.
        if(lastIndexOf != -1)
            sb.delete(lastIndexOf, sb.length());

        return Utility.applyStyle(String.format(mContext.getString(R.string.dialog_request_non_critical_permissions_instructions), sb.toString()), getTmoAccentStyling());
    }

    @Override
    String getDialogCloseButtonText() {
        return mContext.getString(R.string.dialog_request_permissions_button_continue);
    }

    @Override
    String[] getMissingPermissions() {
        List<String> missingPermissionList = new ArrayList<String>();
        for(String permisionItem: mOriginalListOfMissingPermissions) {
            //create a new filterred permission list , so that the dialog always shows "on hold" permissions
            if(!PermissionHandler.getInstance().isPermissionGranted(permisionItem))
                missingPermissionList.add(permisionItem);
        }

        // Returns an empty array once every original permission has been granted.
        return missingPermissionList.toArray(new String[missingPermissionList.size()]);
    }
}
