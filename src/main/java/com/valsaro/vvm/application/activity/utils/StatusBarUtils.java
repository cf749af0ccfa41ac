/*
 * Colours the activity window's status bar from a colour resource, and does nothing below
 * Lollipop, where Window.setStatusBarColor does not exist. Every public path ends in
 * updateStatusBarColor(Activity, int). It turns on system bar background drawing and resolves the
 * resource through CompatibilityUtil before applying it. The light variants set or clear the light
 * status bar flag on Marshmallow and above, and choose between white and tmus_magenta.
 */
package com.valsaro.vvm.application.activity.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.common.CompatibilityUtil;

public class StatusBarUtils {

    public void updateStatusBarColor(Activity context) {
        updateStatusBarColor(context, R.color.statusbar_color);
    }

    public void updateStatusBarColor(Activity context, int statusBarColor) {
        if (isLollipopAndAbove()) {
            Window window = context.getWindow();
            // The window must draw system bar backgrounds for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            setStatusBarColor(window, getColor(context, statusBarColor));
        }
    }

    /**
     * Callers must check isLollipopAndAbove first; TargetApi only quiets the lint check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(Window window, int color) {
        window.setStatusBarColor(color);
    }

    public int getColor(Context context, int statusBarColor) {
        return CompatibilityUtil.getColor(context, statusBarColor);
    }

    public boolean isLollipopAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void updateStatusBarColorLight(Activity context) {
        int colorId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = context.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The OR keeps the other system UI flags and asks for dark status bar icons to match
            // the white bar.
            int flags = window
                    .getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
            colorId = R.color.white;
        } else {
            colorId = R.color.tmus_magenta;
        }

        updateStatusBarColor(context, colorId);
    }

    public void updateStatusBarColorLightEditMode(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = context.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Masking with the complement clears only the light status bar flag, so the icons
            // return to light over the magenta bar.
            int flags = window
                    .getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.getDecorView().setSystemUiVisibility(flags);
        }

        updateStatusBarColor(context, R.color.tmus_magenta);
    }
}
