/*
 * A preference row that adds no view binding of its own and opens GreetingsAndPinActivity when
 * tapped.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.valsaro.vvm.application.activity.preferences.CustomPreference;

public class GreetingAndPinPreference extends CustomPreference {

    public GreetingAndPinPreference(Context context) {
        super(context);
    }

    public GreetingAndPinPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GreetingAndPinPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Left empty, so this class adds nothing when its view is bound.
     */
    @Override
    protected void bindView(View view) {
        return;
    }

    @Override
    protected void onClick() {
        // Started from the preference's own context with a plain intent that carries no extras.
        Intent intent = new Intent(getContext(), GreetingsAndPinActivity.class);
        getContext().startActivity(intent);
    }
}
