/*
 * Message resources that each take the same two format arguments, the customer care text and the
 * self-service portal name, both fetched from Utility at the moment of formatting.
 */
package com.valsaro.vvm.application.common;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;

public enum CustomerCareStrings {

    ACCOUNT_SETUP_PROVISIONING_FAILED_DEFAULT_MSG(R.string.account_setup_provisioning_failed_default_msg),
    ACCOUNT_SETUP_PROVISIONING_FAILED_UPGRADE_ELIGIBLE_FALSE(R.string.account_setup_provisioning_failed_upgrade_eligible_false),
    SUBSCRIPTION_INSUFFICIENT_PERMISSIONS_MULTILINE(R.string.subscription_insufficient_permissions_multiline),
    SUBSCRIPTION_INSUFFICIENT_PERMISSIONS_NON_PAH(R.string.subscription_insufficient_permissions_non_pah);

    CustomerCareStrings(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The first format argument receives the customer care text and the second the portal name, so
     * every resource listed above is filled with them in that order.
     */
    public String getString(@NonNull Context context) {
        return context.getString(resourceId, Utility.getCustomerCareString(context),
                Utility.getSelfServicePortalNameString(context));
    }

    private int resourceId;
}
