/*
 * Holds a fragment plus title and subtitle resource ids for an action mode, with an optional stop
 * hook.
 */
package com.gardeza.service.vvm.activity;

import android.support.v4.app.Fragment;

public abstract class ActionModeSupport {
    public Fragment viewFragment = null;
    public int titleId;
    public int subtitleId;

    // no op by default
    public void onStopActionMode() {
    };

}
