package com.teltario.filemanager.preference;

import android.content.Context;

/**
 * Keeps the user's choices, one preferences file per group (for example "user_preference").
 */
public class PreferenceStore {

    private static final PreferenceStore INSTANCE = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    /** Stores value under key in the group's file; a null value removes the key. */
    public void savePreference(Context context, String group, String key, String value, String label) {
        if (value == null) {
            context.getSharedPreferences(group, Context.MODE_PRIVATE).edit().remove(key).apply();
        } else {
            context.getSharedPreferences(group, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }
}
