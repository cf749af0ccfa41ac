/*
 * Extends the Honeycomb helper with a working subtitle and a navigation callback. setSubtitle
 * switches the bar to standard navigation before setting the text. The stored listener receives
 * list-navigation selections, except the first one the platform delivers. onPostCreate hides the
 * home and up affordances when the activity is not the root of its task.
 */
package com.gardeza.service.vvm.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * An extension of {@link ActionBarHelperHoneycomb} that uses the ActionBar
 * subtitle and navigation APIs of Android 4.0 (API 14).
 */
@TargetApi(14)
public class ActionBarHelperICS extends ActionBarHelperHoneycomb implements ActionBar.OnNavigationListener {
	
    /**
     * Set by the first onNavigationItemSelected call and never cleared for the life of this
     * helper.
     */
    private boolean mInitialNavigationDone = false;


    protected ActionBarHelperICS(Activity act) {
        super(act);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!mActivity.isTaskRoot()) {
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
            mActivity.getActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void setSubtitle(CharSequence stitle) {
        // Standard mode shows the title area, where the subtitle appears, instead of a navigation
        // list.
        mActivity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActivity.getActionBar().setSubtitle(stitle);
    }

    @Override
    public void setSubtitle(int id) {
        mActivity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActivity.getActionBar().setSubtitle(id);
    }

    private ActionBarHelper.OnNavigationListener mListener;
    @Override
    public void setOnNavigationListener(ActionBarHelper.OnNavigationListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // E.g. selections at positions 0, 2, 1: the first is swallowed and the listener sees 2,
        // then 1.
        if (!mInitialNavigationDone) {
            // the first "navigation" callback is swallowed
            mInitialNavigationDone = true;
        } else {
            if (mListener != null) {
                // The item id is cast to int to fit the helper's own listener signature.
                mListener.onNavigationItemSelected(itemPosition, (int) itemId);
            }
        }
        // we say "true" meaning that we handled the navigation ourselves.
        return true;
    }

}
