package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import theming.ThemeManager;

/**
 * Preference that restyles holder.itemView with the ThemeHelper theme for getContext().
 */
public class FileManagerPreference extends Preference {
    /**
     * Constructor to create a Preference.
     *
     * @param context The Context this is associated with.
     */
    public FileManagerPreference (Context context) {
        super (context);
    }

    /**
     * @param context The Context this is associated with.
     * @param attrs   The attributes of the XML tag that is inflating the
     *                Preference.
     */
    public FileManagerPreference (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    /**
     * @param context      The Context this is associated with.
     * @param attrs        The attributes of the XML tag that is inflating the
     *                     Preference.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the Preference. Can be 0 to not look for defaults.
     */
    public FileManagerPreference (Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }

    /**
     * Runs after super.onBindViewHolder so applyPreferenceTheme has the last word on the styling of holder.itemView.
     */
    @Override
    public void onBindViewHolder (androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder (holder);
        ThemeManager.getInstance ().getTheme (getContext ()).applyPreferenceTheme (getContext (), holder.itemView);
    }
}
