package es.telbelia.solutions.comicreader.comictime;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import es.telbelia.solutions.comicreader.analytics.ReportEngine;

/**
 * Settings screen. Each preference is stored under the key that SettingConfiguration reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		ReportEngine.reportEnterScreen(this);
	}
}
