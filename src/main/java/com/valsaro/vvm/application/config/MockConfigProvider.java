/*
 * ConfigProvider for testing that answers from the current MockData instance section by section.
 * User values come from UserConfig, the host server from MyAccountConfig, the service name and
 * device group from TmobileIdConfig, the SES URL and SIT expiry from SesConfig, and the WSG
 * profile from WsgConfig. Each getter first asks its section whether the value is present and
 * otherwise returns the caller's default, so a value left unmocked changes nothing.
 */
package com.valsaro.vvm.application.config;

import android.annotation.TargetApi;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;

import com.valsaro.vvm.application.VVMLog;

public class MockConfigProvider extends ConfigProvider {

    private static final String TAG = "MockConfigProvider";

    @Override
    public String getMockedGid() {

        // Returns null when no GID is mocked, since there is no caller default to fall back on.
        if (!MockData.getInstance().getUserConfig().hasGid()) {
            return null;
        }

        String gid = MockData.getInstance().getUserConfig().getGid();

        VVMLog.d(TAG, "Gid number is " + gid);

        return gid;

    }

    @Override
    public String getImei(String defaultValue) {

        // getImei() with no argument arrives here carrying the marker default, which
        // hasDefaultValue can then detect when nothing is mocked.
        if (!MockData.getInstance().getUserConfig().hasImei()) {
            return defaultValue;
        }

        return MockData.getInstance().getUserConfig().getImei();
    }

    @Override
    public Boolean getVM2T(boolean defaultValue) {

        // The caller's primitive default is auto-boxed into the Boolean return.
        if (!MockData.getInstance().getUserConfig().hasVM2T()) {
            return defaultValue;
        }

        return MockData.getInstance().getUserConfig().getVM2T();
    }

    @Override
    public String getMsisdn(String defaultValue) {

        if (!MockData.getInstance().getUserConfig().hasMsisdn()) {
            return defaultValue;
        }

        return MockData.getInstance().getUserConfig().getMsisdn();
    }

    @Override
    @TargetApi(23)
    public String getPackage(PersistableBundle carrierConfig) {

        // The carrier value is read first so that it can serve as the fallback; a null bundle
        // leaves it null instead of throwing.
        String pack = null;

        if (carrierConfig != null) {
            pack = carrierConfig.getString(
                    CarrierConfigManager.KEY_CARRIER_VVM_PACKAGE_NAME_STRING, null);
        }

        // A mocked package takes precedence over whatever the carrier config set.
        if (!MockData.getInstance().getUserConfig().hasPackage()) {
            return pack;
        }

        return MockData.getInstance().getUserConfig().getPack();
    }

    @Override
    public String getHostServer(String defaultValue) {

        // The address is checked for presence directly here, but the fallback to the caller's
        // default is the same as in the other getters.
        if (MockData.getInstance().getMyAccountConfig().hasAddress()) {
            return MockData.getInstance().getMyAccountConfig().getAddress();
        }

        VVMLog.d(TAG, "Empty file: Setting HOST_SERVER to PROD.");
        return defaultValue;
    }

    @Override
    public String getBuildNumber(String defaultValue) {

        if (!MockData.getInstance().getUserConfig().hasClientVersion()) {
            return defaultValue;
        }

        return MockData.getInstance().getUserConfig().getClientVersion();

    }

    @Override
    public String getServiceName(String defaultValue){
        // The service name and the device group come from the TmobileIdConfig section rather than
        // from UserConfig.
        if(!MockData.getInstance().getTmobileIdConfig().hasServiceName()){
            return defaultValue;
        }
        return MockData.getInstance().getTmobileIdConfig().getServiceName();
    }

    @Override
    public String getDeviceGroup(String defaultValue) {
        if (!MockData.getInstance().getTmobileIdConfig().hasDeviceGroup()) {
            return defaultValue;
        }

        return MockData.getInstance().getTmobileIdConfig().getDeviceGroup();
    }

    @Override
    public String getSESUrl(String defaultValue){
        if(!MockData.getInstance().getSesConfig().hasAddress()){
            return defaultValue;
        }
        return MockData.getInstance().getSesConfig().getAddress();
    }

    @Override
    public WsgResponse getWsgProfileResponse() {

        // There is no default for the WSG profile, so an unmocked response is null, as it always
        // is in VVMConfigProvider.
        if (MockData.getInstance().getWsgConfig().hasProfileResponse()) {
            return MockData.getInstance().getWsgConfig().getWsgProfileResponse();
        }

        return null;
    }

    @Override
    public long getSitExpirationTime(long defaultValue) {

        if (!MockData.getInstance().getSesConfig().hasSitExpirationTime()) {
            return defaultValue;
        }

        return MockData.getInstance().getSesConfig().getSitExpirationTime();
    }

    @Override
    public String getSmsDestAddress(String defaultValue) {

        if (!MockData.getInstance().getUserConfig().hasSmsDestAddress()) {
            // Unlike the other getters, both branches log which SMS destination address ends up
            // being used.
            VVMLog.d("VVM_MOCK", "smsDestAddress NOT mocked in ManageTestConfig, using: " + defaultValue);
            return defaultValue;
        }

        String smsDestAddress = MockData.getInstance().getUserConfig().getSmsDestAddress();
        VVMLog.d("VVM_MOCK", "smsDestAddress IS mocked in ManageTestConfig, using: " + smsDestAddress);
        return smsDestAddress;
    }
}
