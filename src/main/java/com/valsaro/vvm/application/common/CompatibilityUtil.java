package com.valsaro.vvm.application.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

/**
 * Calls whose platform API changed across Android versions, in one place.
 */
public final class CompatibilityUtil {

    private CompatibilityUtil() {
    }

    /**
     * Color of a color resource, resolved with the context's theme where the platform supports it.
     */
    public static int getColor(Context context, @ColorRes int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * Color state list of a color (selector) resource, resolved with the context's theme where the
     * platform supports it.
     */
    public static ColorStateList getColorStateList(Context context, @ColorRes int colorResId) {
        return ContextCompat.getColorStateList(context, colorResId);
    }

    /**
     * Size of one file system block in bytes.
     */
    @SuppressWarnings("deprecation")
    public static long getBlockSize(StatFs stat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getBlockSizeLong();
        }
        return stat.getBlockSize();
    }

    /**
     * Number of free blocks available to the app.
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableBlocks(StatFs stat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBlocksLong();
        }
        return stat.getAvailableBlocks();
    }
}
