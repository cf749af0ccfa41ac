/*
 * A preference whose row can switch between a free-trial background drawable and the background
 * the row had when it was bound. Binding stores the row view and its current background, and
 * applies the free-trial drawable if the flag is already set. setUseFreeTrialBackground applies
 * the drawable or restores the saved background, but only while a view is held. clearReference
 * drops the view and the saved background, so later toggles only change the flag until the next
 * bind.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

import com.valsaro.vvm.application.R;

@Deprecated
public class FreeTrialPreference extends Preference {
    /**
     * Row view from the last bind. It stays null until the first bind and after clearReference.
     */
    View mPreferenceView;
    boolean mUseFreeTrialBackground;

    /**
     * Tells a saved null background apart from no saved background. Restoring happens only when
     * this is true.
     */
    boolean mIsOriginalBackgroundSet;
    Drawable mOriginalBackground;

    public FreeTrialPreference(Context context) {
        super(context);
    }

    public FreeTrialPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FreeTrialPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mPreferenceView = holder.itemView;
        invokeCreate();
    }

    /**
     * Saves the background before any replacement, so that a later switch-off can restore it.
     */
    View invokeCreate() {
        mOriginalBackground = mPreferenceView.getBackground();
        mIsOriginalBackgroundSet = true;

        if (mUseFreeTrialBackground) {
            mPreferenceView.setBackgroundResource(R.drawable.voicemail_list_item_free_trial_block);
        }
        return mPreferenceView;
    }

    void setUseFreeTrialBackground(boolean useFreeTrialBackground) {
        // Does nothing when the flag is unchanged, so repeated calls with the same value don't
        // touch the view.
        if (mUseFreeTrialBackground != useFreeTrialBackground) {
            mUseFreeTrialBackground = useFreeTrialBackground;
            if (mUseFreeTrialBackground) {
                if (mPreferenceView != null) {
                    mPreferenceView.setBackgroundResource(R.drawable.voicemail_list_item_free_trial_block);
                }
            } else {
                // Without a bound view or a saved background, only the flag changes. It takes
                // effect at the next bind.
                if (mPreferenceView != null && mIsOriginalBackgroundSet) {
                    // setBackground exists only from API 16, so older devices use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mPreferenceView.setBackgroundDrawable(mOriginalBackground);
                    } else {
                        mPreferenceView.setBackground(mOriginalBackground);
                    }
                }
            }
        }
    }

    void clearReference() {
        mPreferenceView = null;
        mIsOriginalBackgroundSet = false;
        mOriginalBackground = null;
    }

}
