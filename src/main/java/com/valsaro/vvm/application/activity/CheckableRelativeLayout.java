/*
 * Relative layout that keeps a checked flag and reports it to its drawables as state_checked so
 * selectors can restyle the row; setting the current value again does nothing, and toggle flips
 * it.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * ViewGroup that checkable using state_checkable attribute.  This requires
 * the id's linked to this view to be 'state_checked' to indicate true and be absent to
 * specify false.
 *
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private boolean mChecked;
    private static final int[] CheckedStateSet = {
            android.R.attr.state_checked
    };

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Only a real change triggers a drawable refresh.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // extraSpace + 1 reserves one slot so mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CheckedStateSet);
        }
        return drawableState;
    }

    public interface OnCheckedChangeListener {
        void checked(CheckableRelativeLayout v, boolean checked);
    }
}
