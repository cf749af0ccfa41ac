package com.valsaro.vvm.application.activity;

import android.support.v4.app.Fragment;

/**
 * Base class to implement action mode support
 * Allows to store viewFragment(to receive callbacks when new view appeared, destroyed)
 */
public abstract class ActionModeSupport {
	// View/Fragment that is used to provide needed callbacks
	public Fragment viewFragment;
	// Title of action bar that is needed to be restored after closing actionMode
	public int titleId;
	/**
	 * Restored together with titleId when action mode ends.
	 */
	public int subtitleId;

	/**
	 * Does nothing by default; subclasses override it to restore state.
	 */
	public void onStopActionMode() {}
}
