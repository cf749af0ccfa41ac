/*
 * Ties an activity's lifecycle to runtime permission handling. onResume registers a receiver for
 * three permission-missing broadcasts and hands it to the PermissionHandler singleton, and onPause
 * undoes both, so the two calls must be paired. When the new permission model is active, missing
 * critical permissions are requested at runtime. Otherwise the activity is replaced by a
 * critical-permissions dialog. Request results are published as events, a denied critical
 * permission opens an app-disabled dialog, and a granted contacts permission starts the contacts
 * observer.
 */
package com.valsaro.vvm.application.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.VVMDisabledPermissionDialogFactory;

import java.util.ArrayList;

public class PermissionActivityHelper implements PermissionMissingReceiver.PermissionMissingListener {

    private Activity activity;
    private PermissionMissingReceiver mPermissionMissingReceiver;
    /**
     * Set only when a denied critical permission opens the disabled dialog.
     * isAppDisabledDialogActive reports whether this field is non-null.
     */
    private Dialog applicationDisabledDialog;
    /**
     * Once true, later onResume calls stop handling pending critical requests, so the user is not
     * asked again after a critical denial.
     */
    private boolean criticalPermissionDenied = false;

    public PermissionActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
        PermissionHandler ph = PermissionHandler.getInstance();

        // A new receiver is created on every resume. onPause unregisters it and drops the
        // reference, so each resume/pause pair registers exactly once.
        mPermissionMissingReceiver = new PermissionMissingReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valsaro.vvm.intent.action.ACTION_CRITICAL_PERMISSION_MISSING");
        filter.addAction("com.valsaro.vvm.intent.action.ACTION_NON_CRITICAL_PERMISSION_MISSING");
        filter.addAction("com.valsaro.vvm.intent.action.ACTION_SYSTEM_PERMISSION_MISSING");

        activity.registerReceiver(mPermissionMissingReceiver, filter);

        //in order to notify user that we don't have enabled SYSTEM permissions
        if(!ph.isWriteSettingsOn())
            ph.broadcastPermissionMissing(Manifest.permission.WRITE_SETTINGS);


        // The handler keeps this receiver until onPause hands it null.
        ph.setPermissionMissingReceiver(mPermissionMissingReceiver);
        // Pending critical requests are handled only under the new permission model, and only
        // while no critical permission has been denied.
        if(PermissionHandler.isNewPermissionModelActive()) {
            if (!criticalPermissionDenied) {
                handlePendingPermissionRequests();
            }
        }
    }

    @SuppressLint("NewApi")
    protected void handlePendingPermissionRequests() {
        String[] criticalPermistionsMissing = PermissionHandler.getInstance().checkMissingCriticalPermissions();
        // An empty array means there is nothing to ask for. Otherwise the missing set is logged
        // and requested with request code 0, which is the one code onRequestPermissionsResult
        // handles.
        if(criticalPermistionsMissing.length == 0) {
            VVMLog.d("VVM", "all critical permissions present, moving on");
        } else {
            VVMLog.d("VVM", "some critical permissions missing, need to request it");
            PermissionMissingReceiver.PermissionMissingListener.FlurryLog.logMissingPermissionsToFlurry(criticalPermistionsMissing);
            if(PermissionHandler.isNewPermissionModelActive()) {
                activity.requestPermissions(criticalPermistionsMissing, 0);
            } else {
                activity.startActivity(PermissionsMissingDialog.getIntentForCriticalPermissionsDialog(activity));
                // Finishing removes the activity from the back stack, so the dialog is not left
                // sitting on top of it.
                activity.finish();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCriticalPermissionMissing(String permission) {
        // TextUtils.isEmpty treats null and the empty string alike, so both return without any
        // action.
        if(TextUtils.isEmpty(permission))
            return;

        // Passing a non-critical permission here is a caller error and throws
        // IllegalArgumentException.
        if(!PermissionHandler.isPermissionCritical(activity, permission))
            throw new IllegalArgumentException("onCriticalPermissionMissing invoked for permission= " + permission +" that's non critical!");

        if(PermissionHandler.isNewPermissionModelActive()) {
            // Requests the whole critical set, not just the reported permission, using request
            // code 0.
            this.activity.requestPermissions(PermissionHandler.getCriticalPermissions(activity), 0);

        } else {
            Intent i = PermissionsMissingDialog.getIntentForCriticalPermissionsDialog(activity);
            activity.startActivity(i);
            activity.finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onNonCriticalPermissionMissing(String permission) {
        VVMLog.d("VVM", "onNonCriticalPermissionMissing(): "+ permission);

        if(TextUtils.isEmpty(permission))
            return;

        if(PermissionHandler.isPermissionCritical(activity, permission))
            throw new IllegalArgumentException("onNonCriticalPermissionMissing invoked for permission= " + permission +" that's critical!");
        PermissionMissingReceiver.PermissionMissingListener.FlurryLog.logMissingPermissionsToFlurry(new String[]{permission});

        if(PermissionHandler.isNewPermissionModelActive()) {
            // Only the single reported permission is requested. Unlike the critical path, the
            // activity stays open under either model.
            this.activity.requestPermissions(new String[]{permission}, 0);

        } else {
            Intent i = PermissionsMissingDialog.getIntentForNonCriticalPermissionsDialog(new String[] {permission} , activity);
            activity.startActivity(i);
        }
    }

    @Override
    public void onSystemPermissionMissing(String permission) {
        VVMLog.d("VVM", "onSystemPermissionMissing(): "+ permission);
        if(TextUtils.isEmpty(permission))
            return;

        // Any permission that is not a system permission throws IllegalArgumentException.
        if(!PermissionHandler.isPermissionSystem(permission))
            throw new IllegalArgumentException("onNonSystemPermissionMissing invoked for permission= " + permission +" that's system!");

        //only show dialog informing about missing system permissions
        Intent i = PermissionsMissingDialog.getIntentForSystemPermissionsDialog(new String[]{permission}, this.activity);
        // The activity is not finished here, so the user comes back to it after the dialog.
        activity.startActivity(i);
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        ArrayList<String> deniedPermissions = new ArrayList<String>();
        // Only request code 0, which every request in this helper uses, is handled. Any other code
        // does nothing.
        switch (requestCode) {
            case 0: {

                // permissions and grantResults are matched by index. Every result is published as
                // a PermissionEvent, whether granted or denied.
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        deniedPermissions.add(permissions[i]);
                    }
                    PermissionHandler.getInstance().publishPermissionEvent(new PermissionEvent(permissions[i], grantResults[i]));
                }


                if (deniedPermissions.isEmpty()) {
                    VVMLog.d("VVM", "all critical permissions granted, starting up");
                } else {
                    boolean criticalPermissionsDenied = false;

                    // Example: with denied permissions A (critical) and B (non-critical), only A
                    // sets criticalPermissionDenied and opens the disabled dialog. Both A and B
                    // are logged after the loop.
                    for (String p: deniedPermissions) {
                        if(PermissionHandler.isPermissionCritical(activity, p)) {
                            criticalPermissionsDenied = true;
                            criticalPermissionDenied = criticalPermissionsDenied;
                            VVMLog.d("VVM", "some critical permissions denied, disabling the app...");
                            createApplicationDisabledDialog();
                        }
                    }
                    PermissionMissingReceiver.PermissionMissingListener.FlurryLog.logMissingPermissionsToFlurry(deniedPermissions.toArray(new String[deniedPermissions.size()]));
                }

                // if ContentObserver was not registered, register it now
                for(int i=0; i<permissions.length; i++) {
                    // Scans every returned permission, not just the denied ones. A granted
                    // READ_CONTACTS starts the observer with the application, whatever else was
                    // denied.
                    if(permissions[i].equals(Manifest.permission.READ_CONTACTS) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        VVM.initializeContactsContentObserver(activity.getApplication());
                    }
                }
            }
        }

    }

    /**
     * Builds the disabled-app dialog with the explanation string and shows it at once. The
     * reference is kept for isAppDisabledDialogActive.
     */
    protected void createApplicationDisabledDialog() {
        VVMDisabledPermissionDialogFactory factory = new VVMDisabledPermissionDialogFactory();
        applicationDisabledDialog = factory.getDialog(activity, activity.getResources().getString(R.string.vvm_disabled_explanation));
        applicationDisabledDialog.show();
    }

    public void onPause() {
        // The null check turns a pause without a prior resume, or a second pause, into a no-op
        // instead of an unregisterReceiver error.
        if (mPermissionMissingReceiver != null) {
            activity.unregisterReceiver(mPermissionMissingReceiver);
            mPermissionMissingReceiver = null;
            PermissionHandler.getInstance().setPermissionMissingReceiver(null);
        }
    }

    public boolean isAppDisabledDialogActive() {
        // Nothing in this class clears the field when the dialog is dismissed.
        return applicationDisabledDialog != null;
    }
}
