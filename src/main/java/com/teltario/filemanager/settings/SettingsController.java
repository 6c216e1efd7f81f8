/*
 * Acts on preference changes between start and stop. The show-hidden-files switch is copied into
 * FileListFragment's static flag, and either notification switch makes CheckFileWork check its
 * schedule. A PreferenceChangeListener is registered before this controller and removed after it.
 */
package com.teltario.filemanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltario.filemanager.activity.FileListFragment;
import com.teltario.filemanager.activity.FileManagerActivity;
import com.teltario.filemanager.work.CheckFileWork;

/**
 * Puts the settings into effect as they change: the file lists show hidden files at once, and the
 * periodic file check is scheduled or cancelled to match the notification switches.
 */
public class SettingsController implements SharedPreferences.OnSharedPreferenceChangeListener {

    final SharedPreferences sharedPreferences;
    private final Context context;
    private final PreferenceChangeListener logListener = new PreferenceChangeListener(this);

    public SettingsController(Context context) {
        // The application context is kept because the scheduled work can outlive whatever context
        // created the controller.
        this.context = context.getApplicationContext();
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void start() {
        // SharedPreferences holds its listeners only weakly, so both listeners stay registered
        // only while the fields referencing them are alive.
        sharedPreferences.registerOnSharedPreferenceChangeListener(logListener);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void stop() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(logListener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Comparing from the constant's side means a null key, sent when preferences are cleared
        // on newer platforms, cannot throw.
        if (FileManagerActivity.PREF_SHOW_HIDDEN_FILES.equals(key)) {
            // A removed key reads as false, which hides hidden files.
            FileListFragment.sShowHiddenFiles = prefs.getBoolean(key, false);
        } else if ("pref_large_files_notification".equals(key) || "pref_recent_files_notification".equals(key)) {
            // Both switches lead to the same call.
            CheckFileWork.scheduleIfNeeded(context);
        }
    }
}
