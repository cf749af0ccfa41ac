package com.valsaro.vvm.application.calleryd;

import android.os.Build;

import com.valsaro.vvm.application.config.CYDConfig;
import com.valsaro.vvm.application.config.MockData;

/**
 * Decides whether the CallerYD feature is offered at all: screens, settings, push handling and
 * challenges all check it first.
 */
public class CallerYDVisbilityController {

    private CallerYDVisbilityController() {
    }

    /**
     * The CallerYD SMS challenge needs API 16 (see CallerYd.doChallenge). A loaded test config
     * (debug builds only) may switch the feature on or off through its CYDConfig section.
     */
    public static boolean isCallerYdEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        CYDConfig cydConfig = MockData.getInstance().getCydConfig();
        if (cydConfig != null && cydConfig.hasEnabled()) {
            return cydConfig.isEnabled();
        }
        return true;
    }
}
