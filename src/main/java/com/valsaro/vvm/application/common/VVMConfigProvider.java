/*
 * Production ConfigProvider in which most getters hand back the caller's default unchanged, so
 * whatever value the caller would use anyway stays in effect. Only two getters look elsewhere: the
 * VVM package name comes from the carrier configuration bundle and the device group comes from
 * BrandFeatures. The two getters that take no default, the mocked GID and the WSG profile
 * response, return null.
 */
package com.valsaro.vvm.application.common;

import android.annotation.TargetApi;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.text.TextUtils;

import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.config.ConfigProvider;
import com.valsaro.vvm.application.config.WsgResponse;

public class VVMConfigProvider extends ConfigProvider {

    @Override
    public String getSESUrl(String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getMockedGid() {
        return null;
    }

    @Override
    public String getImei(String defaultValue) {
        return defaultValue;
    }

    @Override
    public Boolean getVM2T(boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public String getMsisdn(String defaultValue) {
        return defaultValue;
    }

    @Override
    @TargetApi(23)
    public String getPackage(PersistableBundle carrierConfig) {
        // Needs API 23 and a non-null bundle; returns null when the carrier sets no VVM package
        // name.
        return carrierConfig.getString(CarrierConfigManager.KEY_CARRIER_VVM_PACKAGE_NAME_STRING, null);
    }

    @Override
    public String getHostServer(String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getBuildNumber(String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getServiceName(String defaultValue){
        return defaultValue;
    }

    @Override
    public String getDeviceGroup(String defaultValue){
        String deviceGroup = BrandFeatures.getInstance().getDeviceGroup();

        // A null or empty brand device group falls back to the caller's default.
        return !TextUtils.isEmpty(deviceGroup) ? deviceGroup : defaultValue;
    }

    @Override
    public WsgResponse getWsgProfileResponse() {
        return null;
    }

    @Override
    public long getSitExpirationTime(long defaultValue) {
        return defaultValue;
    }

    @Override
    public String getSmsDestAddress(String defaultValue) {
        return defaultValue;
    }
}
