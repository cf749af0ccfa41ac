/*
 * Config version metadata. configRefreshTime is in seconds, and the primitive mustUseForUpdate can
 * never be null.
 */
package com.valsaro.vvm.application.config.devconfig;

public class ConfigurationInfo {
    public String version;
    public String overwriteConfigVersionLessThan;
    public boolean mustUseForUpdate;
    public Long configRefreshTime;
    public Boolean configRefreshOnPowerUp;
    public Boolean mustUseFirstTime;
}
