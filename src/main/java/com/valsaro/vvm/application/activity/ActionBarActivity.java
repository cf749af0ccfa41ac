/*
 * Base activity that sets up shared behaviour for the app's screens. attachBaseContext applies the
 * stored language before creation, and onCreate registers the SIM swap and hex code receivers and
 * builds the permission helper. The IAM connection error receiver is tied to the start and stop
 * cycle, while the other two receivers last until onDestroy. Each lifecycle, touch and
 * configuration callback is reported to the AppDynamics runtime before the framework handles it.
 * Action bar calls are passed to one ActionBarHelper bound to this activity.
 */
package com.valsaro.vvm.application.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MotionEvent;

import com.appdynamics.eumagent.runtime.BuildInfo;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMContextWrapper;
import com.valsaro.vvm.application.VVMSession;
import com.valsaro.vvm.application.activity.utils.StatusBarUtils;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.calleryd.CallerYd;
import com.valsaro.vvm.application.permissions.PermissionActivityHelper;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.preferences.HexCodeReceiver;
import com.valsaro.vvm.application.receivers.IamConnectionErrorReceiver;

// This is the base activity class for all activities
public abstract class ActionBarActivity extends AppCompatActivity {

	/**
	 * Inner and non-static so that a broadcast can call the enclosing activity's onSimSwap, which
	 * subclasses may override.
	 */
	class SimSwapBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A null intent is ignored rather than treated as a swap.
			if (null == intent) {
				return;
			}
			final String action = intent.getAction();
			// The constant goes first so that a null action gives false instead of a
			// NullPointerException.
			if ("com.valsaro.vvm.intent.action.SIM_SWAP".equals(action)) {
				onSimSwap(context);
			}
		}
	}

	/** Called when a SIM swap has been broadcast */
	protected void onSimSwap(Context context) {
		// By default the screen closes on a SIM swap; an override can keep it open and react in
		// its own way.
		finish();
	}

	/**
	 * Built during field initialisation, before onCreate, so the helper holds this activity for
	 * its whole life.
	 */
	final ActionBarHelper mActionBarHelper = new ActionBarHelper(this);
	protected PermissionActivityHelper permissionActivityHelper;
	/** Broadcast receiver for sim swap */
	protected SimSwapBroadcastReceiver mSimSwapReceiver;
	/**
	 * Re-created on every onStart and unregistered on every onStop, so connection errors only
	 * arrive while the activity is started.
	 */
	private IamConnectionErrorReceiver iamConnectionErrorReceiver;
	private HexCodeReceiver hexCodeReceiver;

	static {
		// Runs once, when the class loads. Any Throwable from the generated flag is swallowed so
		// that loading still goes on to the vector setting.
		try {
			if (!BuildInfo.appdynamicsGeneratedBuildId_8cd589a9_4c91_4318_a1fe_98f361b22d51) {
				BuildInfo.appdynamicsGeneratedBuildId_8cd589a9_4c91_4318_a1fe_98f361b22d51 = true;
			}
		} catch (Throwable e) {}
		// A process-wide static switch, so it affects every AppCompat view, not only this class.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	protected ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	/**
	 * Called before onCreate. The language is therefore read through newBase, and all resources
	 * resolve in the stored VVM language.
	 */
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(VVMContextWrapper.wrap(newBase,
				Preferences.getPreferences(newBase).getCurrentVVMLanguage()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reported before super so that the agent sees the event before the framework handles it.
		InstrumentationCallbacks.onCreateCalled(this, savedInstanceState);
		super.onCreate(savedInstanceState);

		Utility.disableStrictMode();
		StatusBarUtils statusBarUtils = new StatusBarUtils();
		statusBarUtils.updateStatusBarColorLight(this);
		registerSimSwapReceiver();
		registerHexCodeReceiver();
		// Assigned in onCreate, which always runs before onResume, onPause and onStop, so those
		// methods can use it without a null check.
		permissionActivityHelper = new PermissionActivityHelper(this);
	}

	private void registerIamConnectionErrorReceiver() {
		iamConnectionErrorReceiver = new IamConnectionErrorReceiver(this);
		IntentFilter intentFilter = new IntentFilter("com.valsaro.vvm.intent.action.IAM_CONNECTION_PROBLEMS");
		registerReceiver(iamConnectionErrorReceiver, intentFilter);
	}

	private void registerSimSwapReceiver() {
		mSimSwapReceiver = new SimSwapBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("com.valsaro.vvm.intent.action.SIM_SWAP");
		registerReceiver(mSimSwapReceiver, intentFilter);
	}

	private void registerHexCodeReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valsaro.vvm.intent.REST_ERROR_ACTION");
		intentFilter.addAction("com.valsaro.vvm.intent.TMOID_ERROR_ACTION");
		intentFilter.addAction("com.valsaro.vvm.intent.RETRIEVE_VVM_SERVICE_PROFILE_FAILED");
		hexCodeReceiver = new HexCodeReceiver();
		registerReceiver(hexCodeReceiver,intentFilter);
	}

	@Override
	protected void onResume() {
		InstrumentationCallbacks.onResumeCalled(this);
		super.onResume();
		permissionActivityHelper.onResume();
		VVMSession.activityResumed(this);
		// Runs only when CallerYd is enabled and not yet authenticated and the overlay setting is
		// on. The overlay state is then notified, persisted, and used to continue authentication,
		// in that order.
		if (CallerYDVisbilityController.isCallerYdEnabled()) {
			//check CYD status in CalleYDModel
			if (CallerYd.getInstance(this).isAuthenticated()) {
				//do nothing
			}else {
				boolean isCYDPermissionDrawOverlaySettingsOn  = PermissionHandler.getInstance().isDrawOverlaySettingsOn();
				if(isCYDPermissionDrawOverlaySettingsOn){
					//check Overlay status in Handler
					CallerYd.getInstance(this).notifyOverlayPermissionChanged();
					CallerYd.getInstance(this).persistOverlayPermissionState();
					CallerYd.getInstance(this).handleCYDAuthenticationWhenDrawOverEnabled();
				}
			}
		}

	}

	@Override
	protected void onPause() {
		InstrumentationCallbacks.onPauseCalled(this);
		super.onPause();
		permissionActivityHelper.onPause();
		VVMSession.activityPaused(this);
	}

	@Override
	protected void onStart() {
		InstrumentationCallbacks.onStartCalled(this);
		super.onStart();
		// Registered here rather than in onCreate so that it pairs with the unregister call in
		// onStop.
		registerIamConnectionErrorReceiver();
	}

	@Override
	protected void onStop() {
		InstrumentationCallbacks.onStopCalled(this);
		super.onStop();
		// If the app-disabled dialog is showing, the activity is finished
		if(permissionActivityHelper.isAppDisabledDialogActive()) {
			finish();
		}
		if(null != iamConnectionErrorReceiver) {
			unregisterReceiver(iamConnectionErrorReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		InstrumentationCallbacks.onDestroyCalled(this);
		// Released before super.onDestroy, while the context is still valid.
		if (null != mSimSwapReceiver) {
			unregisterReceiver(mSimSwapReceiver);
			mSimSwapReceiver = null;
		}
		if(null != hexCodeReceiver){
			unregisterReceiver(hexCodeReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	public void setOnNavigationListener(ActionBarHelper.OnNavigationListener listener) {
		mActionBarHelper.setOnNavigationListener(listener);
	}

	/**
	 * Empty hook that subclasses override to rebuild their action items.
	 */
	public void refreshActionsItems() {
		// Default implementation
	}

	public void setSubtitle(CharSequence subTitle) {
		mActionBarHelper.setSubtitle(subTitle);
	}

	public void setSubtitle(int subtitleId) {
		mActionBarHelper.setSubtitle(subtitleId);
	}

	/** Sets the number of max line for action bar title */
	protected void setActionBarTitleMaxLines(int maxLinesCount) {
		mActionBarHelper.setTitleMaxLines(maxLinesCount);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Results go only to the permission helper; super is not called.
		permissionActivityHelper.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		InstrumentationCallbacks.dispatchTouchEventCalled(this, ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		InstrumentationCallbacks.onConfigurationChangedCalled(this, newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestart() {
		InstrumentationCallbacks.onRestartCalled(this);
		super.onRestart();
	}

}
