/*
 * App version and bilingual announcement data, read by DeviceConfig's announcement and
 * minimum-version getters.
 */
package com.valsaro.vvm.application.config.devconfig;

public class ApplicationInfo
{
    public String recommendedApplicationVersion;
    public String minimumVersion;
    public String announcementEn;
    public String announcementEs;
    public long announcementId;
}
