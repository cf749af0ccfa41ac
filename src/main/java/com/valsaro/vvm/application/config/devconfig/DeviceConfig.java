/*
 * Answers configuration lookups for the app, and each getter takes a default from the caller. For
 * the getters that consult it, a mock value from MockData comes first. Next comes the parsed
 * configuration, configInfo or applicationInfo object, and last the default. A null section or a
 * null field at any level falls through to the next source. Some time getters turn seconds from
 * the parsed data into milliseconds, and the default is returned unchanged.
 */
package com.valsaro.vvm.application.config.devconfig;

import android.text.TextUtils;

import com.valsaro.vvm.application.config.DeviceConfigMockedData;
import com.valsaro.vvm.application.config.MockData;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceConfig {

    public ConfigurationInfo configInfo;
    public ApplicationInfo applicationInfo;
    public Configuration configuration;
    /**
     * Captured once, when the object is constructed, from the MockData singleton. Any non-null
     * value it reports overrides both the parsed data and the caller's default.
     */
    private DeviceConfigMockedData mockConfig = MockData.getInstance().getDeviceConfig();

    /**
     * Order of precedence: the mock label, then the parsed greetings label, then defaultValue. A
     * missing configuration or greetingsConfiguration section counts as absent.
     */
    public String greetingsLabel(String defaultValue) {
        if (mockConfig.getDefaultGreetingsLabel() != null) {
            return mockConfig.getDefaultGreetingsLabel();
        }
        if(null != configuration && null != configuration.greetingsConfiguration){
            if(null != configuration.greetingsConfiguration.defaultGreetingsLabel) {
                return configuration.greetingsConfiguration.defaultGreetingsLabel;
            }
        }
        return defaultValue;

    }


    /**
     * Same three-level lookup as greetingsLabel. The boxed Integer is unboxed to int on return.
     */
    public int greetingsMaxLength(int defaultValue) {
        if (mockConfig.getGreetingLength() != null) {
            return mockConfig.getGreetingLength();
        }
        if(null != configuration && null != configuration.greetingsConfiguration){
            if(null != configuration.greetingsConfiguration.greetingLength) {
                return configuration.greetingsConfiguration.greetingLength;
            }
        }
        return defaultValue;
    }


    /**
     * Mock value first, then greetingsConfiguration.maxSupportedGreetings, then defaultValue.
     */
    public int maxSupportedGreetings(int defaultValue) {
        if (mockConfig.getMaxSupportedGreetings() != null) {
            return mockConfig.getMaxSupportedGreetings();
        }
        if(null != configuration && null != configuration.greetingsConfiguration){
            if(null != configuration.greetingsConfiguration.maxSupportedGreetings) {
                return configuration.greetingsConfiguration.maxSupportedGreetings;
            }
        }
        return defaultValue;
    }

    /**
     * A mock value wins, then a non-null tuiPasswordMaxLength field. The min and max lengths are
     * resolved independently, so nothing here relates one to the other.
     */
    public int tuiPasswordMaxLength(int defaultValue) {
        if (mockConfig.getTuiPasswordMaxLength() != null) {
            return mockConfig.getTuiPasswordMaxLength();
        }
        if(null != configuration && null != configuration.tuiPasswordMaxLength){
            return configuration.tuiPasswordMaxLength;
        }
        return defaultValue;
    }

    public int tuiPasswordMinLength(int defaultValue){
        if (mockConfig.getTuiPasswordMinLength() != null) {
            return mockConfig.getTuiPasswordMinLength();
        }
        if(null != configuration && null != configuration.tuiPasswordMinLength){
            return configuration.tuiPasswordMinLength;
        }
        return defaultValue;
    }

    /**
     * Read only from the parsed credentials, with no mock override. Configuration,
     * accountManagerCredentials and username must all be non-null to avoid the default.
     */
    public String username(String defaultValue) {
        if(null != configuration && null != configuration.accountManagerCredentials && null != configuration.accountManagerCredentials.username){
            return configuration.accountManagerCredentials.username;
        }

        return defaultValue;
    }

    public String password(String defaultValue) {
        if(null != configuration && null != configuration.accountManagerCredentials && null != configuration.accountManagerCredentials.password){
            return configuration.accountManagerCredentials.password;
        }

        return defaultValue;
    }

    /**
     * The URI getters from here through nmsUri take no mock value in this class. MockDeviceConfig
     * overrides two of them.
     */
    public String wsgUri(String defaultValue) {
        if(null != configuration && null != configuration.wsgUri){
            return configuration.wsgUri;
        }

        return defaultValue;
    }

    public String accountServiceUri(String defaultValue) {
        if(null != configuration && null != configuration.accountServiceUri){
            return configuration.accountServiceUri;
        }

        return defaultValue;
    }

    public String vwiServiceUri(String defaultValue) {
        if(null != configuration && null != configuration.vwiServiceUri) {
            return configuration.vwiServiceUri;
        }

        return defaultValue;
    }

    public String nmsUri(String defaultValue) {
        if(null != configuration && null != configuration.nmsUri) {
            return configuration.nmsUri;
        }

        return defaultValue;
    }

    /**
     * Returned as stored, with no unit conversion, unlike the GCM inactivity getters further down.
     */
    public int migrationCheckInterval(int defaultValue) {
        if(null != configuration && null != configuration.migrationCheckInterval){
            return configuration.migrationCheckInterval;
        }

        return defaultValue;
    }

    public int gcmRefreshInterval(int defaultValue) {
        if(null != configuration && null != configuration.gcmRefreshInterval){
            return configuration.gcmRefreshInterval;
        }

        return defaultValue;
    }

    /**
     * Arrays.asList wraps the parsed array instead of copying it. The list is fixed size, and
     * set() writes through to configuration.homeNetworkPlmnNumbers.
     */
    public List<String> getHomeNetworkPlmnNumbers(List<String> defaultValue) {
        if (null == configuration) {
            return defaultValue;
        }
        String[] numbers = configuration.homeNetworkPlmnNumbers;
        return null == numbers ? defaultValue : Arrays.asList(numbers);
    }

    /**
     * Same backing-list behaviour as getHomeNetworkPlmnNumbers, here over gidHexCodes.
     */
    public List<String> getGidHex(List<String> defaultValue) {
        if (null == configuration) {
            return defaultValue;
        }
        String[] codes = configuration.gidHexCodes;
        return null == codes ? defaultValue : Arrays.asList(codes);
    }

    /**
     * The parsed value is in seconds and comes back in milliseconds, while defaultValue comes back
     * unchanged, so the default should already be in milliseconds. For example, configRefreshTime
     * 3600 gives 3600000.
     */
    public long getConfigRefreshTime(long defaultValue) {
        if (null == configInfo) {
            return defaultValue;
        }
        Long configRefreshTimeInSeconds = configInfo.configRefreshTime;
        // The Long unboxes to long, so the multiplication uses long arithmetic.
        return null == configRefreshTimeInSeconds ? defaultValue : configRefreshTimeInSeconds * 1000;
    }

    /**
     * The parsed Boolean is unboxed only when present. Null at either level yields defaultValue.
     */
    public boolean getConfigRefreshOnPowerUp(boolean defaultValue) {
        if (null == configInfo) {
            return defaultValue;
        }
        Boolean refreshOnPowerUp = configInfo.configRefreshOnPowerUp;
        return null == refreshOnPowerUp ? defaultValue : refreshOnPowerUp;
    }

    /**
     * Separate null checks give the usual order: mock, then the parsed field, then defaultValue.
     * No unit conversion is applied.
     */
    public long getUserStatusCheckTimeLimit(long defaultValue) {
        if (mockConfig.getUserStatusCheckTimeLimit() != null) {
            return mockConfig.getUserStatusCheckTimeLimit();
        }
        if (configuration == null) {
            return defaultValue;
        }
        if (configuration.userStatusCheckTimeLimit == null) {
            return defaultValue;
        }
        return configuration.userStatusCheckTimeLimit;
    }

    /**
     * Same mock, parsed, default order as getUserStatusCheckTimeLimit, returned without
     * conversion.
     */
    public long getSmsResponseTimeout(long defaultValue){
        if (mockConfig.getSmsResponseTimeout() != null) {
            return mockConfig.getSmsResponseTimeout();
        }
        if (configuration == null) {
            return defaultValue;
        }
        if (configuration.smsResponseTimeout == null) {
            return defaultValue;
        }
        return configuration.smsResponseTimeout;
    }


    /**
     * Mock value first. The parsed Integer is unboxed to int, and otherwise defaultValue is
     * returned.
     */
    public int getConnectionTimeout(int defaultValue) {
        if (mockConfig.getConnectionTimeout() != null) {
            return mockConfig.getConnectionTimeout();
        }
        if (configuration == null) {
            return defaultValue;
        }
        if (configuration.connectionTimeout == null) {
            return defaultValue;
        }
        return configuration.connectionTimeout;
    }

    /**
     * Returns an announcement only when both the English and the Spanish texts are non-empty. If
     * either one is null or empty the result is null; it does not fall back to the other language.
     */
    public String getAnnouncement() {
        if (null != applicationInfo && !TextUtils.isEmpty(applicationInfo.announcementEn) && !TextUtils.isEmpty(applicationInfo.announcementEs)) {
            // Only the language part of the default locale matters. "es" picks Spanish, and every
            // other language, for example "fr", gets English.
            String localeCode = Locale.getDefault().getLanguage();
            switch (localeCode) {
                case "en":
                    return applicationInfo.announcementEn;
                case "es":
                    return applicationInfo.announcementEs;
                default:
                    return applicationInfo.announcementEn;
            }
        }
        return null;
    }

    /**
     * Returns null instead of an empty string when no minimum version is configured, so callers
     * only need to test for null.
     */
    public String getMinimumVersion() {
        if (null != applicationInfo && !TextUtils.isEmpty(applicationInfo.minimumVersion)) {
            return applicationInfo.minimumVersion;
        }
        return null;
    }


    /**
     * Mock value, then parsed inboxSpace, then defaultValue. usedInboxSpace is resolved the same
     * way but on its own, so the two values can come from different sources.
     */
    public long inboxSpace(long defaultValue){
        if (mockConfig.getInboxSpace() != null) {
            return mockConfig.getInboxSpace();
        }
        if(null != configuration && null != configuration.inboxSpace){
            return configuration.inboxSpace;
        }

        return defaultValue;
    }

    public long usedInboxSpace(long defaultValue){
        if (mockConfig.getUsedInboxSpace() != null) {
            return mockConfig.getUsedInboxSpace();
        }
        if(null != configuration && null != configuration.usedInboxSpace){
            return configuration.usedInboxSpace;
        }

        return defaultValue;
    }

    /**
     * The REST timeouts have no mock override and are returned as stored, with no
     * seconds-to-milliseconds conversion.
     */
    public long restConnectionTimeout(long defaultValue){
        if(null != configuration && null != configuration.restConnectionTimeout){
            return configuration.restConnectionTimeout;
        }

        return defaultValue;
    }

    public long restReadTimeout(long defaultValue){
        if(null != configuration && null != configuration.restReadTimeout){
            return configuration.restReadTimeout;
        }

        return defaultValue;
    }

    public long restWriteTimeout(long defaultValue){
        if(null != configuration && null != configuration.restWriteTimeout){
            return configuration.restWriteTimeout;
        }

        return defaultValue;
    }

    /**
     * The parsed value is in seconds and is returned in milliseconds; defaultValue is returned as
     * given. For example, 300 gives 300000.
     */
    public long getGcmInactiveCheckInterval(long defaultValue) {
        if (null != configuration && null != configuration.gcmInactiveCheckInterval) {
            return configuration.gcmInactiveCheckInterval * 1000;
        }
        return defaultValue;

    }

    /**
     * Same conversion as getGcmInactiveCheckInterval: a stored 60 gives 60000, and the default
     * passes through unchanged.
     */
    public long getGcmInactivePeriod(long defaultValue) {
        if (null != configuration && null != configuration.gcmInactivePeriod) {
            return configuration.gcmInactivePeriod * 1000;
        }
        return defaultValue;

    }

    /**
     * Seconds to milliseconds, as in the two GCM getters; the default is not scaled.
     */
    public long getMissedCallNoPushPeriod(long defaultValue) {
        if (null != configuration && null != configuration.missedCallNoPushPeriod) {
            return configuration.missedCallNoPushPeriod * 1000;
        }
        return defaultValue;
    }


}
