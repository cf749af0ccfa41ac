/*
 * Carries an android:id from XML attributes onto a view: storeId reads it during construction, and
 * setViewId writes it at bind time.
 */
package com.valsaro.vvm.application.activity.preferences;

import android.util.AttributeSet;
import android.view.View;

public class PreferenceIdHelper {

    public static final String DEFAULT_NAMESPACE = "http://schemas.android.com/apk/res/android";

    protected int storedId;

    public void storeId(AttributeSet attrs) {
        // 0 is returned when the attribute is absent or is not a resource reference.
        storedId = attrs.getAttributeResourceValue(DEFAULT_NAMESPACE, "id", 0);
    }

    public void setViewId(View view) {
        // Ids of 0 or below are skipped, so a preference without an XML id keeps whatever id its
        // view already has.
        if (storedId > 0) {
            view.setId(storedId);
        }
    }

}
