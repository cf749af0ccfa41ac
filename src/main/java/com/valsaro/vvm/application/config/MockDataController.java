/*
 * Supplies the device configuration JSON body from the mocked WSG data in place of the caller's
 * default.
 */
package com.valsaro.vvm.application.config;

import android.text.TextUtils;

import com.valsaro.vvm.application.VVMLog;

public class MockDataController {

    private static final String TAG = MockDataLoader.class.getSimpleName();

    public static String getParsableDeviceConfig(boolean kitkatSupported, String defaultValue) {
        // The mock is consulted only when kitkatSupported is true; otherwise the default is
        // returned at once.
        if (kitkatSupported) {

            final  WsgConfig wsgConfig = MockData.getInstance().getWsgConfig();

            if(wsgConfig.hasValidDeviceConfigResponse()) {
                String deviceConfigResponseStr = wsgConfig.getDeviceConfigResponse().getBody();

                // Even with a valid mocked response, a null or empty body falls back to the
                // default after a debug log.
                if (!TextUtils.isEmpty(deviceConfigResponseStr)) {
                    VVMLog.d(TAG, "Device Config response is taken from mock");
                    return deviceConfigResponseStr;
                } else {
                    VVMLog.d(TAG, "Device Config json body is null or empty! Device Config response is not taken from mock");
                }
            }
        }

        return defaultValue;
    }

}
