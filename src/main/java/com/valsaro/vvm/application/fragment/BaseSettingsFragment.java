/*
 * Shows the settings screen built from the settings_preference XML and tells an optional listener
 * once the preferences are added.
 */
package com.valsaro.vvm.application.fragment;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.valsaro.vvm.application.R;

public class BaseSettingsFragment extends PreferenceFragmentCompat {

	public interface BaseSettingsFragmentListener {

		void onFragmentCreated();

	}

	private BaseSettingsFragmentListener listener;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.settings_preference);

		// The listener is optional, and setListener must run before onCreatePreferences for the
		// callback to fire.
		if (listener != null) {
			listener.onFragmentCreated();
		}
	}

	public void setListener(BaseSettingsFragmentListener listener) {
		this.listener = listener;
	}

}
