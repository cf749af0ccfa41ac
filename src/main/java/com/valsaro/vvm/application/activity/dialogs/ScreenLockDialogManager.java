/*
 * Dims the screen almost to black and covers it with a full-screen dialog that cannot be
 * cancelled, so touches go to that dialog rather than the activity. A single field holds the
 * current dialog, so repeated show calls are ignored until hide resets it.
 */
package com.valsaro.vvm.application.activity.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

import com.valsaro.vvm.application.VVMLog;

public class ScreenLockDialogManager {

    private Dialog screenLockDialog;

    public void showScreenLockDialog(Activity activity) {
        VVMLog.d("VVM", "Create dialog to block keys");
        // A second show without a hide in between keeps the existing dialog and only logs.
        if (screenLockDialog != null) {
            VVMLog.e("VVM", "mPlaybackInProximityDialog not null, skipping!");
        } else {
            screenLockDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            WindowManager.LayoutParams lp = screenLockDialog.getWindow().getAttributes();
            // screenBrightness is a 0 to 1 fraction that overrides system brightness for this
            // window.
            lp.screenBrightness = 0.01f; // screen lock
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            screenLockDialog.getWindow().setAttributes(lp);
            screenLockDialog.setOwnerActivity(activity);
            screenLockDialog.setCancelable(false); // Screen touch won't dismiss it
            screenLockDialog.show();
            VVMLog.d("VVM", "Dialog shown");
        }
    }

    public void hideScreenLockDialog () {
        VVMLog.d("VVM", "Hiding dialog. mScreenLockDialog " + (screenLockDialog==null?"null":"is showing = " + screenLockDialog.isShowing()));
        if(screenLockDialog != null && screenLockDialog.isShowing()) {
            VVMLog.d("VVM", "Dismiss block dialog");
            screenLockDialog.dismiss();
        }
        // Reset even when the dialog was already gone, so the next show builds a new one.
        screenLockDialog = null;
    }
}
