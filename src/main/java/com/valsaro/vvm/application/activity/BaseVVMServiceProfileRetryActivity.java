/*
 * Base activity for screens that, while in the foreground, listen for service-profile retry
 * requests, service-profile response codes and MSISDN-change notices. All three receivers are
 * registered in onResume and unregistered in onPause, keeping them paired with the visible
 * lifecycle. The first two receivers are built by Utility. The third shows a toast with the new
 * number. The base context is also wrapped with the saved VVM language, and the action bar is
 * reset on every resume.
 */
package com.valsaro.vvm.application.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Toast;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMContextWrapper;
import com.valsaro.vvm.application.VVMLog;

public abstract class BaseVVMServiceProfileRetryActivity extends ActionBarActivity {
    private static String TAG= "BaseVVMServiceProfileRetryActivity";
    BroadcastReceiver vvmServiceProfileRetryReceiver;
    BroadcastReceiver vvmEnableVVMResponseCodeReceiver;

    BroadcastReceiver msisdnChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VVMLog.d(TAG, "received broadcast: com.valsaro.vvm.intent.SHOW_MSISDN_CHANGED_TOAST");
            String msisdn = intent.getStringExtra("com.valsaro.vvm.intent.extra.MSISDN_EXTRA");

            // A missing extra becomes an empty string so the formatted message does not show
            // "null".
            msisdn = (msisdn == null)? "" : msisdn;

            Toast.makeText(getApplicationContext(), String.format(context.getString(R.string.msisdn_changed), msisdn), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Fresh receiver instances are created on each resume; the fields keep them so onPause can
        // unregister the same objects.
        vvmServiceProfileRetryReceiver = Utility.createVvmServiceProfileRetryReceiver(this);
        registerReceiver(vvmServiceProfileRetryReceiver,
                new IntentFilter("com.valsaro.vvm.application.RequestVvmServiceProfileRetryBroadcast"));

        vvmEnableVVMResponseCodeReceiver = Utility.createVvmServiceProfileResponseCodeReceiver(this);
        registerReceiver(vvmEnableVVMResponseCodeReceiver,
                new IntentFilter("com.valsaro.vvm.intent.action.ACTION_HANDLE_VVM_SERVICE_PROFILE_RESPONSE_CODE"));

        registerReceiver(msisdnChangedReceiver, new IntentFilter("com.valsaro.vvm.intent.SHOW_MSISDN_CHANGED_TOAST"));
        setupActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // These must match the registrations in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(vvmServiceProfileRetryReceiver);
        unregisterReceiver(vvmEnableVVMResponseCodeReceiver);
        unregisterReceiver(msisdnChangedReceiver);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Preferences pref = Preferences.getPreferences(newBase);
        // Wrapping here applies the stored language to resources before onCreate inflates any
        // layout.
        super.attachBaseContext(VVMContextWrapper.wrap(newBase, pref.getCurrentVVMLanguage()));
    }

    protected void removeFocusFromView(View view) {
        // remove focus from any view including EditText
        view.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    protected void setupActionBar() {
        ActionBarHelper ab = getActionBarHelper();
        // Runs on every resume, so existing action buttons are cleared before the default bar is
        // applied.
        ab.clearActionButtons();
        ab.setupDefaultNewActionBar();
    }
}
