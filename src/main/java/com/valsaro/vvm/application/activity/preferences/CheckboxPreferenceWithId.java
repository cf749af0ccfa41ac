/*
 * Checkbox preference that puts the android:id from its XML attributes onto the row view each time
 * it is bound. The id is read once at construction into a PreferenceIdHelper and applied after the
 * standard checkbox binding.
 */
package com.valsaro.vvm.application.activity.preferences;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

public class CheckboxPreferenceWithId extends CheckBoxPreference {

    final PreferenceIdHelper storedId = new PreferenceIdHelper();

    /**
     * No attributes are read here, so the helper keeps id 0 and binding leaves the view's id
     * unchanged.
     */
    CheckboxPreferenceWithId(Context context) {
        super(context);
    }

    public CheckboxPreferenceWithId(Context context, AttributeSet attrs) {
        super(context, attrs);
        storedId.storeId(attrs);
    }

    public CheckboxPreferenceWithId(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        storedId.storeId(attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Standard binding runs first, so the id is applied to a view that is already fully bound.
        super.onBindViewHolder(holder);

        storedId.setViewId(holder.itemView);
    }
}
