package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valsaro.vvm.application.activity.preferences.CustomPreference;

/**
 * Custom preference acting as opening handler to launch {@link GreetingsActivity} UI.
 */
public class GreetingPreference extends CustomPreference {

    /**
     * Custom Preference Constructors.
	 */
    public GreetingPreference(Context context) {
        super(context);
    }

    public GreetingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GreetingPreference(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
    }

    /**
     * Keeps the summary on a single line, ellipsized at the end.
     */
    @Override
    protected void bindView(View view) {

        // Layouts without a summary view are skipped rather than failing.
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setSingleLine();
            summary.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Opens the greetings screen.
     */
    @Override
    protected void onClick() {
        // Started from the preference context, which may not be an Activity; the intent carries no
        // extras.
        Intent intent = new Intent(this.getContext(), GreetingsActivity.class);
        getContext().startActivity(intent);
    }
}
