/*
 * A DeviceConfig whose nmsUri and accountServiceUri return an address from MockData when one is
 * set, and otherwise defer to the base lookup. nmsUri uses the WSG mock settings, and
 * accountServiceUri uses the account mock settings.
 */
package com.valsaro.vvm.application.config.devconfig;

import com.valsaro.vvm.application.config.MockData;

public class MockDeviceConfig extends DeviceConfig
{
    @Override
    public String nmsUri(String defaultValue)
    {
        if (MockData.getInstance().getWsgConfig().hasAddress())
        {
            return MockData.getInstance().getWsgConfig().getAddress();
        }
        return super.nmsUri(defaultValue);
    }

    @Override
    public String accountServiceUri(String defaultValue)
    {
        if (MockData.getInstance().getMyAccountConfig().hasAddress())
        {
            return MockData.getInstance().getMyAccountConfig().getAddress();
        }
        return super.accountServiceUri(defaultValue);
    }
}
