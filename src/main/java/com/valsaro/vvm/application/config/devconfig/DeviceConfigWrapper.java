/*
 * Turns a JSON device-configuration document into a DeviceConfigWrapper with Gson, and can merge
 * it into an existing DeviceConfig. Fields are matched with the lower-case-with-underscores
 * policy, so deviceConfiguration reads the key device_configuration and configInfo reads
 * config_info. trustedRoot uses the explicit key TrustedRoot. When an initial DeviceConfig is
 * given, setInitialObject registers instance creators that hand Gson the existing objects. Parsed
 * keys then overwrite their fields, and absent keys keep their previous values.
 */
package com.valsaro.vvm.application.config.devconfig;

import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.SerializedName;
import com.valsaro.vvm.application.VVMLog;

import java.lang.reflect.Type;

public class DeviceConfigWrapper {
    private DeviceConfig deviceConfiguration;

    @SerializedName("TrustedRoot")
    private TrustedRoot trustedRoot;

    public DeviceConfig getDeviceConfiguration() {
        return deviceConfiguration;
    }

    public TrustedRoot getTrustedRoot() {
        return trustedRoot;
    }

    public static DeviceConfigWrapper parse(String json) {
        return parse(json, null);
    }

    public static DeviceConfigWrapper parse(String json, DeviceConfig initial) {
        // Null or empty input logs a warning and yields null instead of a wrapper.
        if (TextUtils.isEmpty(json)) {
            VVMLog.w("VVM", "Empty device config");
            return null;
        }
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        setInitialObject(builder, initial);
        return builder.create().fromJson(json, DeviceConfigWrapper.class);
    }

    public static void setInitialObject(GsonBuilder builder, DeviceConfig initial) {
        if (initial == null) {
            return;
        }
        initCreator(builder, DeviceConfig.class, initial);
        initCreator(builder, ConfigurationInfo.class, initial.configInfo);
        initCreator(builder, ApplicationInfo.class, initial.applicationInfo);
        // Returning here skips the credentials and greetings creators, because their initial
        // values live inside configuration.
        if (initial.configuration == null) {
            return;
        }
        initCreator(builder, Configuration.class, initial.configuration);
        initCreator(builder, AccountManagerCredentials.class, initial.configuration.accountManagerCredentials);
        initCreator(builder, GreetingsConfiguration.class, initial.configuration.greetingsConfiguration);
    }

    private static <T> void initCreator(GsonBuilder builder, Class<T> configClass, T initialObject) {
        // A null section registers nothing, so Gson builds that section fresh.
        if (initialObject == null) {
            return;
        }
        // Every creation of configClass returns the same initialObject, so parse writes into the
        // caller's objects in place.
        builder.registerTypeAdapter(configClass, new InstanceCreator<T>() {
            @Override
            public T createInstance(Type type) {
                return initialObject;
            }
        });
    }
}
