/*
 * Permission task that, once its permission is granted, runs the base class's grant handling and
 * then starts the manage-connectivity request with the context and reason captured at
 * construction. It sits in ConfigurationRequest's package, which lets it call the package-private
 * doCallManageConnectivity.
 */
package com.valsaro.vvm.application.configuration;

import android.content.Context;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.permissions.PermissionSettableFutureTask;

class ManageConnectivityPermissionTask extends PermissionSettableFutureTask.Task {

    final Context context;
    final String reason;
    final ConfigurationRequest configurationRequest;

    ManageConnectivityPermissionTask(ConfigurationRequest configurationRequest, final String permission, final Context context, final String reason) {
        super(permission);
        this.configurationRequest = configurationRequest;
        this.context = context;
        this.reason = reason;
    }

    @Override
    public void onPermissionGranted() {
        super.onPermissionGranted();
        VVMLog.d("VVM_PERMISSION", "Requested READ_PHONE_STATE permission was granted.");
        configurationRequest.doCallManageConnectivity(context, reason);
    }
}
