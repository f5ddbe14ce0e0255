/*
 * Shows the preference screen inflated from R.xml.settings; PreferenceActivity saves changes to
 * the default shared preferences.
 */
package com.talvenor.torvano.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.talvenor.torvano.R;

/**
 * The settings of the report.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
