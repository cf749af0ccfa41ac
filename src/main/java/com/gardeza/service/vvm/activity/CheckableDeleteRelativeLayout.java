/*
 * A RelativeLayout that keeps a checked flag, so list rows can show a checked look through the
 * state_checked drawable state and report changes to one optional listener. setChecked is the only
 * place the flag changes, and toggle goes through it. It notifies the listener and then refreshes
 * the drawable state, which onCreateDrawableState rebuilds from isChecked.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.gardeza.service.vvm.Log;

public class CheckableDeleteRelativeLayout extends RelativeLayout implements Checkable {
    private boolean mChecked;
    private static final int[] CheckedStateSet = {
        android.R.attr.state_checked
    };
	private OnCheckedChangeListener mListener;

    public CheckableDeleteRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l){
    	mListener = l;
    }
    
    public CheckableDeleteRelativeLayout(Context context) {
        super(context);
    }

    public boolean isChecked() {
    	Log.d("CheckableItem", "Checked? " + mChecked);
       return mChecked;
    }

    public void setChecked(boolean checked) {
    	// Setting the current value again does nothing, so the listener fires only on a real
    	// change.
    	if (mChecked != checked) {
    		Log.d("CheckableItem", "set checked: " + checked);
    		mChecked = checked;
    		if(mListener != null){
    			mListener.checked(this, mChecked);
    		}
    		refreshDrawableState();
    	}
    }

    public void toggle() {
    	Log.d("CheckableItem", "Toggle: " + mChecked);
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates appends state_checked when the
        // row is checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
        	Log.d("CheckableItem", "Add checked drawable state");
            mergeDrawableStates(drawableState, CheckedStateSet);
        }
        return drawableState;
    }
    
    public interface OnCheckedChangeListener {
    	void checked(CheckableDeleteRelativeLayout checkableRelativeLayout, boolean checked);
    }
}
