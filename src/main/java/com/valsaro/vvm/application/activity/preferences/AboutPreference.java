/*
 * Preference row that hands an accessibility content description to its bound view. The text is
 * only stored by setContentDescription and is applied when CustomPreference calls bindView during
 * each bind.
 */
package com.valsaro.vvm.application.activity.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AboutPreference extends CustomPreference {

    private String content;

    public AboutPreference(Context context) {
        super(context);
    }

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void bindView(View view) {
        view.setContentDescription(content);
    }

    /**
     * Set this before the row is bound, because the text reaches the view only inside bindView.
     */
    public void setContentDescription(String content) {
        this.content = content;
    }
}
