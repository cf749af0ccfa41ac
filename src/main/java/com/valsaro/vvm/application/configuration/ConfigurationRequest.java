/*
 * Fetches a device configuration through a manage-connectivity request, decodes and parses it,
 * installs the resulting device config and trusted root in ConfigProviderManager, and caches the
 * raw payload in preferences; it also schedules a repeating alarm that broadcasts a configuration
 * request. doCallManageConnectivity stores the context that the later callbacks use to publish
 * events and reach preferences, so it has to run before them. A successful response goes to
 * handleResponse and a failure to onManageConnectivityError, and both can end in
 * handleResponseWithConfigBase. The public entry callManageConnectivity returns at once while
 * DISABLED is true.
 */
package com.valsaro.vvm.application.configuration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.valsaro.tmoid.helperlib.sit.ManageConnectivityResponse;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.config.MockDataController;
import com.valsaro.vvm.application.config.WsgConfig;
import com.valsaro.vvm.application.config.devconfig.DeviceConfig;
import com.valsaro.vvm.application.config.devconfig.DeviceConfigWrapper;
import com.valsaro.vvm.application.config.devconfig.TrustedRoot;
import com.valsaro.vvm.application.nmsFallback.EventType;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;
import com.valsaro.vvm.sit.ManageConnectivity;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationRequest {

    private static final String TAG = "ConfigurationRequest";

    /**
     * Lazily created shared instance; setInstance can swap it, and setting it to null makes the
     * next getInstance build a new one.
     */
    private static ConfigurationRequest instance;
    /**
     * Set by doCallManageConnectivity and read by the response and error paths; while it is still
     * null, those paths skip publishing events.
     */
    private Context context;
    private ManageConnectivity manageConnectivity = new ManageConnectivity(BrandFeatures.getInstance().getBrandName());

    private final static boolean DISABLED = true; // switches off the manage connectivity request

    public static ConfigurationRequest getInstance() {
        if (null == instance) {
            instance = new ConfigurationRequest();
        }
        return instance;
    }

    public static void setInstance(ConfigurationRequest configurationRequest) {
        instance = configurationRequest;
    }

    private ConfigurationRequest() {
    }

    public void callManageConnectivity(final Context context, final String reason) {
        // With DISABLED true this method only returns, so no request is made from here.
        if (DISABLED){
            return;
        }
    }

    void doCallManageConnectivity(final Context context, final String reason) {
        // Stored before the request so the asynchronous callbacks can publish events and open
        // preferences with it.
        this.context = context;
        manageConnectivity.requestManageConnectivity(context, new ManageConnectivity.Listener() {
            @Override
            public void onSuccess(ManageConnectivityResponse manageConnectivityResponse) {
                Map<String, String> eventBundle = new HashMap<>();
                eventBundle.put("response code", String.valueOf(manageConnectivityResponse.getResponseCode()));
                ExternalLogger.logEvent("SES Response Value", eventBundle);
                VVMLog.d("VVM_Analytics", "SES Response Value:" + manageConnectivityResponse.getResponseCode());
                VVMLog.d(TAG, "Received device configuration: " + manageConnectivityResponse.getDeviceConfig());
                handleResponse(manageConnectivityResponse);
            }

            @Override
            public void onError(String message) {
                onManageConnectivityError(reason, message);
            }
        });
    }

    private boolean hasInvalidDeviceConfigResponse(WsgConfig wsgConfig) {
        return wsgConfig.hasDeviceConfigResponse() && wsgConfig.getDeviceConfigResponse().getCode() != HttpURLConnection.HTTP_OK;
    }

    private void onManageConnectivityError(String reason, String message) {
        if (context != null) {
            VVMLog.d("VVM_MOCK", "ConfigurationRequest: onManageConnectivityError, publishing " + EventType.DEVICE_CONFIG_ERROR.name());
            EventType.DEVICE_CONFIG_ERROR.publish(context);
        }

        // When the mock WSG config holds a valid device-config response, the normal
        // parse-and-store path runs with an empty config string; otherwise only the failure and
        // its reason are logged.
        if (MockData.getInstance().getWsgConfig().hasValidDeviceConfigResponse()) {
            handleResponseWithConfigBase("");
        } else {
            VVMLog.e(TAG, "Unable to call manageConnectivity after " + reason + ", error message: " + message);
        }
    }

    private boolean isNotMVVMMigrated(final Context context) {
        return !Preferences.getPreferences(context).isMVVMReady();
    }

    public void schedulePeriodicCheck(final Context context) {
        final Intent intent = new Intent();
        intent.setClass(context, MailServiceReceiver.class);
        intent.setAction("com.valsaro.vvm.intent.action.REQUEST_CONFIGURATION");
        intent.putExtra("com.valsaro.vvm.intent.extra.REQUEST_CONFIGURATION_MESSAGE", "periodic request");
        // Request code 0 with FLAG_UPDATE_CURRENT gives every call the same PendingIntent
        // identity, so cancel removes any earlier alarm before the new one is set and the extras
        // are refreshed.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
        // RTC_WAKEUP with a start time of now makes the first broadcast due immediately and able
        // to wake the device; later ones repeat at the configured interval.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), getPeriodicInterval(), pendingIntent);
    }

    private long getPeriodicInterval() {
        // Passes 86400000 ms, which is 24 hours, to the device config's refresh-time lookup.
        return ConfigProviderManager.getDeviceConfig().getConfigRefreshTime(86400000L);
    }

    private void handleResponse(ManageConnectivityResponse manageConnectivityResponse) {
        String base64Config = manageConnectivityResponse.getDeviceConfig();
        // Null or empty payload: nothing is parsed or cached, the current config stays in place,
        // and DEVICE_CONFIG_EMPTY is published when a context is known.
        if (TextUtils.isEmpty(base64Config)) {
            VVMLog.w("VVMDeviceConfig", "Received empty device configuration");
            if (context != null) {
                VVMLog.d("VVM_MOCK", "ConfigurationRequest: handleResponse, publishing " + EventType.DEVICE_CONFIG_EMPTY.name());
                EventType.DEVICE_CONFIG_EMPTY.publish(context);
            }
        } else {
            handleResponseWithConfigBase(base64Config);
        }
    }

    private void handleResponseWithConfigBase(String base64Config) {
        try {
            VVMLog.d("VVMDeviceConfig", "Received device configuration from server");
            // The decoded text goes through the mock controller to obtain the JSON, which is then
            // parsed against the current device config.
            String deviceConfigJSON = MockDataController.getParsableDeviceConfig(false, decodeFromBase64(base64Config));
            DeviceConfigWrapper deviceConfigWrapper = DeviceConfigWrapper.parse(deviceConfigJSON, ConfigProviderManager.getDeviceConfig());
            DeviceConfig deviceConfig = deviceConfigWrapper.getDeviceConfiguration();
            TrustedRoot trustedRoot = deviceConfigWrapper.getTrustedRoot();
            // The provider is updated before the cache write, so an exception while caching leaves
            // the new config active but uncached; any exception here is caught below and only
            // logged.
            ConfigProviderManager.setDeviceConfig(deviceConfig);
            ConfigProviderManager.setTrustedRoot(trustedRoot);
            // The cache keeps the original base64 string, not the decoded JSON.
            Preferences.getPreferences(context).setDeviceConfigCache(base64Config);
            VVMLog.d("VVMDeviceConfig", "Device configuration was stored into cache");
        } catch (Exception error) {
            VVMLog.e("VVMDeviceConfig", "Unable to save configuration, error: " + error.getMessage(), error);
        }
    }

    private String decodeFromBase64(final String base64Config) {
        try {
            // Decodes with Base64.DEFAULT and builds a String in the platform default charset; on
            // a decode error the input is returned unchanged, so non-base64 text passes through as
            // is.
            return new String(Base64.decode(base64Config, Base64.DEFAULT));
        } catch (Exception error) {
            VVMLog.e("VVMDeviceConfig", "Unable to decode base64 configuration, error: " + error.getMessage(), error);
        }
        return base64Config;
    }
}
