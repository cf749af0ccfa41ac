package com.valsaro.vvm;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.common.BuildConfig;

/**
 * The Build class contains additional constants that let you explicitly check for specific build attributes
 */
public class Build {
    /**
     * Same as BuildConfig.DEBUG_BUILD;
     * true if the application build is debug build
     */
    public static final boolean DEBUG = BuildConfig.DEBUG_BUILD;

    /**
     * Returns the mocked api level if one is configured.
     *
     * @return mocked api level, or android.os.Build.VERSION.SDK_INT if not mocked
     */
    public static int getApiLevel() {
        // A non-null mocked value from the environment config always wins over the real platform
        // level, so tests can force any API level.
        Integer apiLevel = MockData.getInstance().getEnvironmentConfig().getApiLevel();
        if (apiLevel != null) {
            VVMLog.d("VVM_MOCK", "API level mocked, used value: " + apiLevel);
            return apiLevel;
        } else {
            VVMLog.d("VVM_MOCK", "API level not mocked, used value: " + android.os.Build.VERSION.SDK_INT);
            return android.os.Build.VERSION.SDK_INT;
        }
    }
}
