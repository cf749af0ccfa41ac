/*
 * Holds parsed service settings. Boxed fields stay null when their key is absent, and DeviceConfig
 * treats null as "use the caller's default".
 */
package com.valsaro.vvm.application.config.devconfig;

public class Configuration {

	public AccountManagerCredentials accountManagerCredentials;

	public String wsgUri;
	public String accountServiceUri;
    public String vwiServiceUri;
    public String nmsUri;
	public Integer tuiPasswordMinLength;
	public Integer tuiPasswordMaxLength;
	public Integer migrationCheckInterval;
	public Integer gcmRefreshInterval;

    /**
     * DeviceConfig exposes both arrays as fixed-size lists backed by these arrays.
     */
    public String[] homeNetworkPlmnNumbers;
    public String[] gidHexCodes;

	public Long smsResponseTimeout;
    public Long userStatusCheckTimeLimit;
    public Integer connectionTimeout;

    public Long inboxSpace;
    public Long usedInboxSpace;

    public Long restConnectionTimeout;
    public Long restReadTimeout;
    public Long restWriteTimeout;

	public GreetingsConfiguration greetingsConfiguration;

    /**
     * DeviceConfig reads these two and missedCallNoPushPeriod as seconds and multiplies them by
     * 1000.
     */
    public Long gcmInactivePeriod;
    public Long gcmInactiveCheckInterval;

    public Long missedCallNoPushPeriod;
}
