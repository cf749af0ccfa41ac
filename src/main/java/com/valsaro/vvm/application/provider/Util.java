/*
 * Returns the app's account only when the preferences hold exactly one; with zero or several it
 * logs the count at debug level and returns null, which both providers treat as having no account.
 */
package com.valsaro.vvm.application.provider;

import android.content.Context;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;

public class Util
{

    public static Account getDefaultAccount(Context context)
    {

        Preferences preferences = Preferences.getPreferences(context);
        Account[] accounts = preferences.getAccounts();

        if (accounts.length == 1)
        {
            return accounts[0];
        }
        else
        {

            VVMLog.d("VVM", "account .length" + accounts.length);
        }
        return null;
    }
}
