/*
 * Receives shared preference changes for a SettingsController and only writes verbose log lines.
 * The second line is logged when the changed preferences object equals the controller's own.
 */
package com.teltario.filemanager.settings;

import android.content.SharedPreferences;
import android.util.Log;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener{

	final SettingsController owner;
	
	PreferenceChangeListener(SettingsController owner) {
		this.owner = owner;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		Log.v("Marlow","get updated sharedPreference debug 01");
		
		if (sharedPreferences.equals(owner.sharedPreferences)) {
			Log.v("Marlow","get updated sharedPreference debug 02");
		}
	}
}
