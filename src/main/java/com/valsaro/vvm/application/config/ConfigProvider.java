/*
 * Abstract source of configuration values in which each getter receives the value the caller wants
 * when nothing overrides it. The no-argument getImei and getMsisdn pass a fixed marker string as
 * that default. hasDefaultValue then lets callers tell whether the marker came back unchanged,
 * meaning no real value was supplied.
 */
package com.valsaro.vvm.application.config;

import android.annotation.TargetApi;
import android.os.PersistableBundle;
import android.text.TextUtils;

public abstract class ConfigProvider {

    private static final String DEFAULT_CONFIG_VALUE = "DefaultConfigValue";

    /**
     * True only when the value equals the marker; null and empty input give false.
     */
    public boolean hasDefaultValue(String value) {

        if (TextUtils.isEmpty(value)) {
            return false;
        }

        return DEFAULT_CONFIG_VALUE.equals(value);
    }

    public abstract String getMockedGid();

    public abstract String getImei(String defaultValue);

    public String getImei() {
        return getImei(DEFAULT_CONFIG_VALUE);
    }

    public abstract Boolean getVM2T(boolean defaultValue);

    public abstract String getMsisdn(String defaultValue);

    public String getMsisdn() {
        return getMsisdn(DEFAULT_CONFIG_VALUE);
    }

    /**
     * Implementations read a PersistableBundle of carrier settings, which exists from API 23.
     */
    @TargetApi(23)
    public abstract String getPackage(PersistableBundle carrierConfig);

    public abstract String getHostServer(String defaultValue);

    public abstract String getBuildNumber(String defaultValue);

    public abstract String getServiceName(String defaultValue);

    public abstract String getDeviceGroup(String defaultValue);

    public abstract WsgResponse getWsgProfileResponse();

    public abstract long getSitExpirationTime(long defaultValue);

    public abstract String getSESUrl(String defaultValue);

    public abstract String getSmsDestAddress(String defaultValue);
}
