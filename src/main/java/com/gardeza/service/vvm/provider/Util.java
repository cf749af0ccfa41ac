/*
 * Looks up the stored accounts through Preferences and returns the only one when exactly one
 * exists; with zero or several it returns null, logging the count in debug builds.
 */
package com.gardeza.service.vvm.provider;

import android.content.Context;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.VVM;

public class Util {

	public static Account getDefaultAccount(Context appContext) {
		Preferences prefs = Preferences.getPreferences(appContext);
		Account[] accounts = prefs.getAccounts();
		Account retval = null;
		if (accounts.length == 1) {
			retval = accounts[0];
		} else {
			if (VVM.DEBUG) Log.d("VVM","account .length"+accounts.length);
		}
		return retval;
	}
}
