/*
 * Abstract base for custom preference rows. It records the android:id from XML at construction,
 * and on every bind it runs the standard binding, puts that id on the row view, and then passes
 * the view to the subclass through bindView.
 */
package com.valsaro.vvm.application.activity.preferences;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

public abstract class CustomPreference extends Preference {

    private final PreferenceIdHelper storedId = new PreferenceIdHelper();

    /**
     * This constructor reads no attributes, so the stored id stays 0 and the view id is never set.
     */
    public CustomPreference(Context context) {
        super(context);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        storedId.storeId(attrs);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        storedId.storeId(attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        storedId.setViewId(holder.itemView);
        bindView(holder.itemView);
    }

    /**
     * Runs on every bind, after the stored id has been applied, so subclasses must set all view
     * state they depend on each time.
     */
    protected abstract void bindView(View view);

}
