package com.valsaro.vvm.application.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.activity.utils.EmailLogsUtil;
import com.valsaro.vvm.application.common.AsyncTaskExecutor;
import com.valsaro.vvm.application.permissions.PermissionManager;
import com.valsaro.vvm.application.permissions.ResultListener;

/**
 * Class responsible for creating `Email Logs` preference and becoming active.
 */
class EmailLogsPreference {
    // Members
    private Preference mEmailLogsPreference;
    /**
     * Held so the click handler and setEnabled can post work to the UI thread; the preference is
     * added only in debug builds.
     */
    private Activity mActivity;
    EmailLogsPreference (Activity activity) {
        mActivity = activity;
    }

    /**
     * Injects the preference in the preference screen and makes it active.
     * <p>
     *     This preference needs a runtime permission so we have to make sure
     *     it has received before doing anything.
     * </p>
     */
    void injectPreference(PreferenceFragmentCompat fragment) {
        // verify if it is in debug mode
        boolean isDebugMode = VVM.isDebugBuild() || "logging".equals("release");
        // Release builds return before creating anything, so mEmailLogsPreference stays null and
        // setEnabled must not be reached.
        if (!isDebugMode) {
            return;
        }

        mEmailLogsPreference = new Preference(fragment.requireContext());
        mEmailLogsPreference.setTitle("Email Log");
        mEmailLogsPreference.setLayoutResource(R.layout.vvm_preference_no_arrow);
        // The preference is appended after the screen's existing items, so it always shows last.
        fragment.getPreferenceScreen().addPreference(mEmailLogsPreference);

        mEmailLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // before sending the email logs verifies if it has write external storage permission
                //
                PermissionManager.checkPermissions("android.permission.WRITE_EXTERNAL_STORAGE", new ResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // When permission is denied nothing happens and the preference stays
                        // enabled.
                        if (result) {
                            // if it has the permission, it calls the method to email the logs
                            //
                            setEnabled(false);
                            // Disabled before the task starts so repeated taps cannot queue
                            // parallel log emails; onTaskFinished turns it back on.
                            AsyncTaskExecutor.executeParallel(mActivity, new AsyncTaskExecutor.WeakReferenceTaskListener() {
                                @Override
                                public Boolean runTask(Object... params) {
                                    // Runs off the UI thread; the boolean result is always true
                                    // and is not read.
                                    new EmailLogsUtil(mActivity).emailLogs();
                                    return true;
                                }

                                @Override
                                public void onTaskFinished(Context context, Boolean result) {
                                    setEnabled(true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onException(Exception ex) {

                    }
                });
                // Returning false leaves the click to the default preference handling.
                return false;
            }
        });
    }

    /**
     * Listener callbacks may arrive on a worker thread, so the change is posted to the UI thread.
     */
    private void setEnabled(final Boolean isEnabled) {
        // jus makes sure we are running on UI Thread before accessing Views
        //
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmailLogsPreference.setEnabled(isEnabled);
            }
        });
    }
}
