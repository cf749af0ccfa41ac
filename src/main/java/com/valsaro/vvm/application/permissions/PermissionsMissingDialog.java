/*
 * Shows a dialog-styled activity that tells the user which permissions are still missing and sends
 * them to system settings to grant them. Static factory methods build the launching Intent,
 * putting a configuration type and, for the non-critical and system variants, the missing
 * permission names into extras. invokeOnCreate turns that type into a
 * PermissionsDialogConfiguration, which supplies the texts and the missing-permission list. Each
 * onResume re-reads that list, finishing when it is empty and otherwise refreshing the message, so
 * returning from settings with everything granted closes the dialog. Each lifecycle override
 * reports to InstrumentationCallbacks before calling the superclass.
 */
package com.valsaro.vvm.application.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.BuildInfo;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;

public class PermissionsMissingDialog extends Activity implements View.OnClickListener {
    private static final String TAG = PermissionsMissingDialog.class.getSimpleName();

    /**
     * Extra key for the String[] of missing permissions; SystemPermissionsDialogConfiguration
     * reads it back from the launching intent.
     */
    public static final String EXTRAS_NON_CRITICAL_PERMISSIONS_MISSING = "NonCriticalPermissionsMissing";
    /**
     * Extra key for the serializable ConfigurationType that invokeOnCreate requires.
     */
    protected static final String EXTRAS_CONFIG_TYPE = "PermissionsDialogConfiguration";

    private TextView mMessageLabel;
    /**
     * Set in invokeOnCreate; invokeOnResume, onClick and refreshUI all dereference it, so they
     * depend on onCreate having run first.
     */
    protected PermissionsDialogConfiguration mDialogConfiguration;
    /**
     * Replaced on every resume; refreshUI builds the message from whatever value it holds.
     */
    private String[] mMissingPermissions;

    static {
        // Sets the BuildInfo flag to true when the class first loads; any Throwable is swallowed
        // so class loading cannot fail here.
        try {
            if (!BuildInfo.appdynamicsGeneratedBuildId_8cd589a9_4c91_4318_a1fe_98f361b22d51) {
                BuildInfo.appdynamicsGeneratedBuildId_8cd589a9_4c91_4318_a1fe_98f361b22d51 = true;
            }
        } catch (Throwable e) {}
    }

    /**
     * Critical variant carries no permission list; NEW_TASK together with CLEAR_TASK starts the
     * dialog in a cleared task, so the activities already in that task are removed rather than
     * left behind it.
     */
    public static Intent getIntentForCriticalPermissionsDialog(Activity activity) {
        Intent criticalPermissionsActivityIntent = new Intent(activity, PermissionsMissingDialog.class);
        criticalPermissionsActivityIntent.putExtra(EXTRAS_CONFIG_TYPE, PermissionsDialogConfiguration.ConfigurationType.CRITICAL_PERMISSIONS_CONFIG);
        criticalPermissionsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return criticalPermissionsActivityIntent;
    }

    /**
     * A null or empty array throws IllegalArgumentException before any Intent is built; these
     * intents get no task flags.
     */
    public static Intent getIntentForNonCriticalPermissionsDialog(String[] missingPermissions, Activity activity) {
        if (missingPermissions == null || missingPermissions.length == 0) {
            throw new IllegalArgumentException("getIntentForNonCriticalPermissionsDialog failed - You must provide a list of missing permissions!");
        }

        Intent criticalPermissionsActivityIntent = new Intent(activity, PermissionsMissingDialog.class);
        criticalPermissionsActivityIntent.putExtra(EXTRAS_CONFIG_TYPE, PermissionsDialogConfiguration.ConfigurationType.NON_CRITICAL_PERMISSIONS_CONFIG);
        criticalPermissionsActivityIntent.putExtra(EXTRAS_NON_CRITICAL_PERMISSIONS_MISSING, missingPermissions);
        return criticalPermissionsActivityIntent;
    }

    /**
     * Same checks and extras as the non-critical variant, but tagged SYSTEM_PERMISSIONS_CONFIG,
     * which makes onClick take the write-permissions settings path.
     */
    public static Intent getIntentForSystemPermissionsDialog(String[] missingPermissions, Activity activity) {
        if (missingPermissions == null || missingPermissions.length == 0) {
            throw new IllegalArgumentException("getIntentForNonCriticalPermissionsDialog failed - You must provide a list of missing permissions!");
        }

        Intent criticalPermissionsActivityIntent = new Intent(activity, PermissionsMissingDialog.class);
        criticalPermissionsActivityIntent.putExtra(EXTRAS_CONFIG_TYPE, PermissionsDialogConfiguration.ConfigurationType.SYSTEM_PERMISSIONS_CONFIG);
        criticalPermissionsActivityIntent.putExtra(EXTRAS_NON_CRITICAL_PERMISSIONS_MISSING, missingPermissions);
        return criticalPermissionsActivityIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        InstrumentationCallbacks.onCreateCalled(this, savedInstanceState);
        super.onCreate(savedInstanceState);

        invokeOnCreate();
    }

    /**
     * The cast requires the extra to be a ConfigurationType; an absent extra gives null and throws
     * IllegalArgumentException before any layout is set.
     */
    protected void invokeOnCreate() {
        PermissionsDialogConfiguration.ConfigurationType configType =
                (PermissionsDialogConfiguration.ConfigurationType) getIntent().getExtras().getSerializable(EXTRAS_CONFIG_TYPE);
        if (configType == null) {
            throw new IllegalArgumentException("Missing mandatory EXTRAS_CONFIG_TYPE intent argument!");
        }

        mDialogConfiguration = PermissionsDialogConfiguration.getConfigurationFor(configType, this);

        // The layout must be inflated before any findViewById below, or those lookups return null.
        setContentView(R.layout.dialog_view);

        TextView titleLabel = (TextView) findViewById(R.id.title);
        titleLabel.setText(R.string.dialog_request_permissions_title);

        mMessageLabel = (TextView) findViewById(R.id.message);

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setText(R.string.menu_settings);
        InstrumentationCallbacks.setOnClickListenerCalled(okButton, this);

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        // OR-ing UNDERLINE_TEXT_FLAG into the existing flags adds underlining without clearing any
        // other paint flag.
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        InstrumentationCallbacks.setOnClickListenerCalled(cancelButton, this);
        cancelButton.setText(mDialogConfiguration.getDialogCloseButtonText());
    }

    @Override
    protected void onResume() {
        InstrumentationCallbacks.onResumeCalled(this);
        super.onResume();

        invokeOnResume();
    }

    /**
     * Runs on every resume, including the return from system settings, so the dialog reflects the
     * current answer from the configuration.
     */
    protected void invokeOnResume() {
        VVMLog.d(TAG, "onResume");
        mMissingPermissions = mDialogConfiguration.getMissingPermissions();

        // Example: the user grants the last permission in settings and comes back, the
        // configuration returns an empty array, and the dialog finishes instead of redrawing.
        if (mMissingPermissions.length == 0) {
            VVMLog.d(TAG, "All permissions related to this dialog were granted - returning from flow");
            finish();
        } else {
            VVMLog.d(TAG, "Not all permissions related to this dialog were granted - keep showing the dialog");
            refreshUI();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                // Critical and non-critical configurations open the general settings screen; any
                // other configuration, such as the system one, opens the write-permissions
                // settings.
                if (mDialogConfiguration instanceof CriticalPermissionsDialogConfiguration ||
                        mDialogConfiguration instanceof NonCriticalPermissionsDialogConfiguration) {
                    openSystemSettings();
                } else {
                    openSystemSettingsForWritePermissions();
                }
                return;

            case R.id.cancel_button:
                // finishAffinity closes this activity and the activities below it in the task that
                // share its affinity, leaving the flow entirely rather than just the dialog.
                ActivityCompat.finishAffinity(this);
                return;
        }
    }

    protected void openSystemSettingsForWritePermissions() {
        PermissionHandler.getInstance().openSystemSettingsForWritePermissions(this);
    }

    protected void openSystemSettings() {
        PermissionHandler.getInstance().openSystemSettings(this);
    }

    /**
     * Relies on invokeOnResume having set mMissingPermissions first.
     */
    protected void refreshUI() {
        mMessageLabel.setText(mDialogConfiguration.getDialogMessageText(mMissingPermissions));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        InstrumentationCallbacks.dispatchTouchEventCalled(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        InstrumentationCallbacks.onConfigurationChangedCalled(this, configuration);
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onDestroy() {
        InstrumentationCallbacks.onDestroyCalled(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        InstrumentationCallbacks.onPauseCalled(this);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        InstrumentationCallbacks.onRestartCalled(this);
        super.onRestart();
    }

    @Override
    protected void onStart() {
        InstrumentationCallbacks.onStartCalled(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        InstrumentationCallbacks.onStopCalled(this);
        super.onStop();
    }

}
