/*
 * Relative layout that keeps a checked flag and exposes it to its drawables as state_checked, so
 * selectors can restyle the row. It also notifies an optional listener each time the flag actually
 * changes. Setting the current value again does nothing, and toggle flips the flag through the
 * same path. Every check query and change is logged.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.valsaro.vvm.application.VVMLog;

/**
 * ViewGroup that checkable using state_checkable attribute.  This requires
 * the id's linked to this view to be 'state_checked' to indicate true and be absent to
 * specify false.
 * @see CheckableRelativeLayout
 *
 */
public class CheckableDeleteRelativeLayout extends RelativeLayout implements Checkable {
    private boolean mChecked;
    /**
     * Single-entry state set merged into the drawable state while checked.
     */
    private static final int[] CheckedStateSet = {
            android.R.attr.state_checked
    };

    private static final String TAG = "CheckableItem";

    private OnCheckedChangeListener mListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public CheckableDeleteRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableDeleteRelativeLayout(Context context) {
        super(context);
    }

    public boolean isChecked() {
        VVMLog.d(TAG, "Checked? " + mChecked);
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Only a real change notifies and refreshes, so calling setChecked(true) twice gives one
        // callback.
        if (mChecked != checked) {
            VVMLog.d(TAG, "set checked: " + checked);
            mChecked = checked;
            if(mListener != null ) {
                // The listener runs before refreshDrawableState, so it sees the new flag while the
                // old appearance is still drawn.
                mListener.checked(this, mChecked);
            }

            refreshDrawableState();
        }
    }

    public void toggle() {
        VVMLog.d(TAG, "Toggle: " + mChecked);
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // extraSpace + 1 reserves one slot so mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            VVMLog.d(TAG, "Add checked drawable state");
            mergeDrawableStates(drawableState, CheckedStateSet);
        }
        return drawableState;
    }

    public interface OnCheckedChangeListener {
        void checked(CheckableDeleteRelativeLayout v, boolean checked);
    }
}
