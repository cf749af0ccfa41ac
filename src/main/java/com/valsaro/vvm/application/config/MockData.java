/*
 * Gson-mapped root of the mock configuration, holding one section object for each top-level JSON
 * key. The private constructor gives every section an empty default, which survives for any key
 * absent from the JSON because Gson uses the no-argument constructor. Until createInstance
 * installs a parsed object, getInstance hands out a fresh, empty MockData on every call.
 */
package com.valsaro.vvm.application.config;

import com.google.gson.annotations.SerializedName;

public class MockData {

    /**
     * Static fields are skipped by Gson, so this never appears in the JSON.
     */
    private static MockData instance;

    @SerializedName("UserConfig")
    private UserConfig userConfig;

    @SerializedName("MyAccountService")
    private MyAccountConfig myAccountConfig;

    @SerializedName("SESService")
    private SesConfig sesConfig;

    @SerializedName("WSGService")
    private WsgConfig wsgConfig;

    @SerializedName("TMobileIdConfig")
    private TmobileIdConfig tmobileIdConfig;

    @SerializedName("SmsConfig")
    private SmsConfig smsConfig;

    @SerializedName("CYDConfig")
    private CYDConfig cydConfig;

    @SerializedName("DeviceConfig")
    private DeviceConfigMockedData deviceConfig;

    @SerializedName("XuraConfig")
    private XuraMockConfig xuraConfig;

    @SerializedName("EnvironmentConfig")
    private EnvironmentConfig environmentConfig;

    private MockData() {

        userConfig = new UserConfig();
        myAccountConfig = new MyAccountConfig();
        sesConfig = new SesConfig();
        wsgConfig = new WsgConfig();
        tmobileIdConfig = new TmobileIdConfig();
        smsConfig = new SmsConfig();
        cydConfig = new CYDConfig();
        deviceConfig = new DeviceConfigMockedData();
        xuraConfig = new XuraMockConfig();
        environmentConfig = new EnvironmentConfig();
    }

    public static MockData getInstance() {

        // The new object is not stored, so each call before createInstance builds and returns a
        // separate empty instance.
        if (instance == null) {
            return new MockData();
        }

        return instance;
    }

    /**
     * Passing null makes getInstance go back to handing out fresh empty instances.
     */
    public static void createInstance(MockData data) {

        synchronized (MockData.class) {
            instance = data;
        }
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }

    public CYDConfig getCydConfig(){
        return cydConfig;
    }

    public MyAccountConfig getMyAccountConfig() {
        return myAccountConfig;
    }

    public SesConfig getSesConfig() {
        return sesConfig;
    }

    public WsgConfig getWsgConfig() {
        return wsgConfig;
    }

    /**
     * The only setter. It replaces the WSG section on whichever instance the caller holds; on an
     * unstored instance from getInstance, the change is gone by the next getInstance call.
     */
    public void setWsgConfig(WsgConfig wsgConfig) {
        this.wsgConfig = wsgConfig;
    }

    public TmobileIdConfig getTmobileIdConfig() {
        return tmobileIdConfig;
    }

    public SmsConfig getSmsConfig() {
        return smsConfig;
    }

    public DeviceConfigMockedData getDeviceConfig() {
        return deviceConfig;
    }

    public XuraMockConfig getXuraConfig() {
        return xuraConfig;
    }

    public EnvironmentConfig getEnvironmentConfig() {
        return environmentConfig;
    }

    /**
     * Dumps five of the ten sections; the SMS, CYD, device, Xura and environment sections are left
     * out.
     */
    public void dump() {
        userConfig.dump();
        myAccountConfig.dump();
        sesConfig.dump();
        wsgConfig.dump();
        tmobileIdConfig.dump();
    }
}
