/*
 * A settings preference row whose summary text is ellipsized at its end and whose click opens
 * VoicemailTranscriptionsActivity; the three constructors only pass through to CustomPreference.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valsaro.vvm.application.activity.preferences.CustomPreference;

public class VoicemailTranscriptionsPreference extends CustomPreference {

    public VoicemailTranscriptionsPreference(Context context) {
        super(context);
    }

    public VoicemailTranscriptionsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoicemailTranscriptionsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void bindView(View view) {
        // Looks up the platform summary view; a row layout without one is left unchanged.
        TextView textView = (TextView) view.findViewById(android.R.id.summary);
        if (textView != null) {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    protected void onClick() {
        // The screen is started from the preference's own context.
        Intent launchVoicemailTranscriptionsAct = new Intent(getContext(), VoicemailTranscriptionsActivity.class);
        getContext().startActivity(launchVoicemailTranscriptionsAct);
    }
}
