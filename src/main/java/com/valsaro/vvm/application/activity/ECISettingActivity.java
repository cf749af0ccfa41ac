/*
 * Drives one on/off switch for the CallerYd feature and returns the resulting state to the caller.
 * A user toggle sends a beacon and calls CallerYd.enableOrDisable. Enabling may first detour
 * through the overlay permission screen and resume in onActivityResult. Results are posted to the
 * UI thread, where onChangeResult may repeat the enable once after a successful challenge, shows a
 * toast and re-reads the state. refreshState runs on every resume and after every result, so the
 * switch and the returned intent follow CallerYd.isEnabled().
 */
package com.valsaro.vvm.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.calleryd.CallerYd;
import com.valsaro.vvm.application.calleryd.CallerYdBeaconSender;
import com.valsaro.vvm.application.calleryd.CallerYdBeacons;
import com.valsaro.vvm.application.calleryd.OverlayPermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionHandler;

/**
 * Settings screen of the Enhanced Caller ID (CallerYd) feature: one switch that turns it on or off.
 * Turning it on first asks for the draw-over-apps permission when it is missing, then runs the
 * CallerYd phone number challenge if needed. Started from the settings screen and, for a result,
 * from the message view: the result intent carries ENABLE_ECI_RESULT = 1 when the feature is on.
 */
public class ECISettingActivity extends ActionBarActivity {

    private static final String TAG = "VVM_CYD";

    /** Result extra: 1 when the feature is enabled when the screen closes, 0 otherwise. */
    public static final String ENABLE_ECI_RESULT = "ENABLE_ECI_RESULT";

    private Switch mEciSwitch;
    /** Set while a change is in progress, so the switch listener ignores programmatic updates. */
    private boolean mUpdatingSwitch;
    /** Allows one repeat of the enable call after a successful challenge. */
    private boolean mEnableRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VVMLog.d(TAG, "ECISettingActivity onCreate");
        setTitle(R.string.eci_settings_title);
        setContentView(R.layout.eci_setting_activity);
        mEciSwitch = (Switch) findViewById(R.id.eci_switch);
        mEciSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked also fires this listener, so the flag filters out calls made by
                // setSwitchChecked and only user toggles start a change.
                if (mUpdatingSwitch) {
                    return;
                }
                if (isChecked) {
                    onEnableRequested();
                } else {
                    onDisableRequested();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming, for example after the overlay screen, re-reads the feature state so the switch
        // matches it.
        refreshState();
    }

    /**
     * Shows the feature's current state on the switch and in the result.
     */
    private void refreshState() {
        final boolean enabled = CallerYd.getInstance(getApplicationContext()).isEnabled();
        setSwitchChecked(enabled);
        Intent result = new Intent();
        // The result is set on every refresh, so however the screen closes the caller gets the
        // latest state with RESULT_OK.
        result.putExtra(ENABLE_ECI_RESULT, enabled ? 1 : 0);
        setResult(RESULT_OK, result);
    }

    private void setSwitchChecked(boolean checked) {
        if (mEciSwitch == null) {
            return;
        }
        // setChecked notifies the listener before it returns, so raising the flag only around this
        // call is enough.
        mUpdatingSwitch = true;
        mEciSwitch.setChecked(checked);
        mUpdatingSwitch = false;
    }

    /**
     * The switch already shows on while the request runs; if the request fails, refreshState later
     * moves it back to the real state.
     */
    private void onEnableRequested() {
        CallerYdBeaconSender.send(CallerYdBeacons.SETTINGS_TOGGLE_EVENT_ID,
                CallerYdBeacons.STE_ATTEMPT_TURN_TO_ENABLED, getApplicationContext());
        // When the overlay settings screen opens, the flow goes on in onActivityResult.
        if (OverlayPermissionHandler.requestOverlayPermission(this)) {
            VVMLog.v(TAG, "CallerYD, opened request for overlay permission from ECI settings");
            return;
        }
        enableOrDisable(true);
    }

    private void onDisableRequested() {
        CallerYdBeaconSender.send(CallerYdBeacons.SETTINGS_TOGGLE_EVENT_ID,
                CallerYdBeacons.STE_DISABLED, getApplicationContext());
        enableOrDisable(false);
    }

    private void enableOrDisable(final boolean enable) {
        // Each new user change resets the allowance, so every change gets at most one repeated
        // enable.
        mEnableRetried = false;
        final CallerYd callerYd = CallerYd.getInstance(getApplicationContext());
        callerYd.enableOrDisable(enable, new CallerYd.Listener() {
            @Override
            public void onResult(final CallerYd.Result result) {
                // The handler shows toasts, updates the switch and calls setResult, so it is moved
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onChangeResult(callerYd, enable, result);
                    }
                });
            }
        });
    }

    /**
     * A successful challenge only verifies the number; the wanted state is then applied once more.
     */
    private void onChangeResult(final CallerYd callerYd, final boolean enable, CallerYd.Result result) {
        // A result that arrives while the activity is finishing is dropped, so a closing screen
        // shows no toast or switch update.
        if (isFinishing()) {
            return;
        }
        // Example: enabling with an unverified number returns SUCCESS after the challenge while
        // isEnabled() is still false. If isAuthenticated() is now true, the enable is sent once
        // more and its result returns here with mEnableRetried set, so a second such result falls
        // through to the toast.
        if (result == CallerYd.Result.SUCCESS && enable && !callerYd.isEnabled()
                && callerYd.isAuthenticated() && !mEnableRetried) {
            mEnableRetried = true;
            callerYd.enableOrDisable(true, new CallerYd.Listener() {
                @Override
                public void onResult(final CallerYd.Result retryResult) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onChangeResult(callerYd, true, retryResult);
                        }
                    });
                }
            });
            return;
        }

        switch (result) {
            case SUCCESS:
                final int messageId = enable ? R.string.eci_enabled_dialog_message
                        : R.string.eci_disabled_dialog_message;
                Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                Toast.makeText(this, R.string.eci_challenge_problems, Toast.LENGTH_SHORT).show();
                break;
            // No toast here; refreshState below resets the switch.
            case PERMISSIONS:
                VVMLog.v(TAG, "CallerYD, SMS permission is not granted");
                break;
            default:
                break;
        }
        // Runs for every outcome, so after an error or a missing permission the switch goes back
        // to the feature's real state.
        refreshState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the overlay settings screen opened in onEnableRequested continues the enable flow
        // here.
        if (!OverlayPermissionHandler.isOverlayCode(requestCode)) {
            return;
        }
        VVMLog.v(TAG, "CallerYD, closed overlay permission view");
        // The permission itself is checked rather than resultCode.
        if (PermissionHandler.getInstance().isDrawOverlaySettingsOn()) {
            enableOrDisable(true);
        } else {
            VVMLog.v(TAG, "CallerYD, overlay permission is not granted");
            // Without the overlay permission CallerYd is not called; the switch is reset to the
            // feature's current state.
            Toast.makeText(this, R.string.eci_disabled_dialog_message, Toast.LENGTH_SHORT).show();
            refreshState();
        }
    }
}
