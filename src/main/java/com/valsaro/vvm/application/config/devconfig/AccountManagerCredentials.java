/*
 * Parsed account-manager login pair, read only through DeviceConfig's username and password
 * getters.
 */
package com.valsaro.vvm.application.config.devconfig;

public class AccountManagerCredentials
{
    public String username;
    public String password;
}
