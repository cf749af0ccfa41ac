/*
 * Preference-screen variant of the base activity. It adds analytics sessions in onStart and onStop
 * and keeps its own ActionBarHelper and PermissionActivityHelper. These fields hide the base
 * class's fields of the same name: base methods use the base instances, and methods here use
 * these.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMContextWrapper;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMSession;
import com.valsaro.vvm.application.permissions.PermissionActivityHelper;

public class ActionBarPreferenceActivity extends ActionBarActivity {

    final ActionBarHelper mActionBarHelper = new ActionBarHelper(this);
    /**
     * Created at field initialisation, separately from the helper the base onCreate assigns. After
     * onResume and onPause, both helpers have therefore been called.
     */
    protected PermissionActivityHelper permissionActivityHelper = new PermissionActivityHelper(this);

	@Override
	protected ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // The base attachBaseContext wraps the given context again with the same language.
        super.attachBaseContext(VVMContextWrapper.wrap(newBase,
                Preferences.getPreferences(newBase).getCurrentVVMLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // super.onPostCreate already ran the base helper, so the action bar setup is applied
        // twice.
        mActionBarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    public void setSubtitle(CharSequence subTitle) {
        mActionBarHelper.setSubtitle(subTitle);
    }

    public void setSubtitle(int subtitleId) {
        mActionBarHelper.setSubtitle(subtitleId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        VVMLog.d("VVM_Analytics","ActionBarPreferenceActivity.java:onStart start session");
        // Starts an analytics session with the configured key; it is ended in onStop.
        ExternalLogger.onStartSession(this,VVMConstants.FLURRY_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissionActivityHelper.onResume();
        VVMSession.activityResumed(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        permissionActivityHelper.onPause();
        VVMSession.activityPaused(this);
    }

    protected void onStop() {
        super.onStop();
        VVMLog.d("VVM_Analytics","ActionBarPreferenceActivity.java:onStop end session");
        ExternalLogger.onEndSession(this);
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, while the base onStop only finishes this one.
        if(permissionActivityHelper.isAppDisabledDialogActive()) {
            ActivityCompat.finishAffinity(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
      permissionActivityHelper.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
