/*
 * Lists the preferences of the setting_preferences XML resource and keeps a SettingsController
 * tied to the fragment's context. The controller is started in onResume and stopped in onPause, so
 * it acts on the settings only while the screen is in the foreground.
 */
package com.teltario.filemanager.activity;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.teltario.filemanager.R;
import com.teltario.filemanager.settings.SettingsController;

/** The settings of setting_preferences, put into effect by a SettingsController while shown. */
public class FileManagerSettingFragment extends PreferenceFragmentCompat {

    private SettingsController controller;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.setting_preferences, rootKey);
        // The controller is created here because onCreatePreferences runs during the fragment's
        // creation, before onResume calls start, so the field is never null there.
        controller = new SettingsController(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.start();
    }

    @Override
    public void onPause() {
        // Stopping before super.onPause mirrors starting after super.onResume.
        controller.stop();
        super.onPause();
    }
}
