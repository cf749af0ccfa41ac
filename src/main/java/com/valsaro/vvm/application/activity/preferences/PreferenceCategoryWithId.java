/*
 * Preference category header that copies the android:id given in its XML onto the header view on
 * each bind. The id is captured once at construction through a PreferenceIdHelper.
 */
package com.valsaro.vvm.application.activity.preferences;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

public class PreferenceCategoryWithId extends PreferenceCategory {

    final PreferenceIdHelper storedId = new PreferenceIdHelper();

    /**
     * Constructor for tests only; it stores no attributes, so the helper keeps 0 and binding does
     * not touch the view id.
     */
    @VisibleForTesting
    PreferenceCategoryWithId(Context context) {
        super(context);
    }

    public PreferenceCategoryWithId(Context context, AttributeSet attrs) {
        super(context, attrs);
        storedId.storeId(attrs);
    }

    public PreferenceCategoryWithId(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        storedId.storeId(attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Applied after super so the id goes onto the same itemView the base class has just bound.
        storedId.setViewId(holder.itemView);
    }
}
