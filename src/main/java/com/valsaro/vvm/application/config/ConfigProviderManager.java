/*
 * Static holder for the active ConfigProvider, DeviceConfig and TrustedRoot, each stored by its
 * setter and read back by its getter. Nothing is created here, so each getter returns null until
 * its setter has run, and getDeviceConfig logs a warning in that case.
 */
package com.valsaro.vvm.application.config;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.devconfig.DeviceConfig;
import com.valsaro.vvm.application.config.devconfig.TrustedRoot;

public class ConfigProviderManager {

    private static final String TAG = "ConfigProviderManager";
    private static ConfigProvider instance;
    private static DeviceConfig deviceConfig;
    private static TrustedRoot trustedRoot;

    private ConfigProviderManager() {

    }

    /**
     * Returns whichever provider was last set, such as VVMConfigProvider or MockConfigProvider.
     */
    public static ConfigProvider getInstance() {
        return instance;
    }

    public static void setConfigProvider(ConfigProvider configProvider) {
        instance = configProvider;
    }

    public static void setDeviceConfig(DeviceConfig config) {
        VVMLog.d(TAG, "setDeviceConfig: deviceConfig = " + config);
        deviceConfig = config;
    }

    public static void setTrustedRoot(TrustedRoot root) {
        trustedRoot = root;
    }

    public static DeviceConfig getDeviceConfig() {
        if (deviceConfig == null) {
            VVMLog.w(TAG, "getDeviceConfig: deviceConfig is NULL!");
        }
        return deviceConfig;
    }

    public static TrustedRoot getTrustedRoot() {
        return trustedRoot;
    }
}
