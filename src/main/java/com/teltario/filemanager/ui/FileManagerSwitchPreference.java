package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

import theming.ThemeManager;

/**
 * SwitchPreference that restyles holder.itemView with the switch styling of the ThemeHelper theme for
 * getContext().
 */
public class FileManagerSwitchPreference extends SwitchPreference {
    /**
     * Construct a new SwitchPreference object.
     *
     * @param context The Context in which to store preference values.
     */
    public FileManagerSwitchPreference (Context context) {
        super (context);
    }

    /**
     * Construct a new SwitchPreference object.
     *
     * @param context The Context in which to store preference values.
     * @param attrs   The attributes of the XML tag that is inflating the
     *                Preference.
     */
    public FileManagerSwitchPreference (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    /**
     * Construct a new SwitchPreference object.
     *
     * @param context      The Context in which to store preference values.
     * @param attrs        The attributes of the XML tag that is inflating the
     *                     Preference.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the Preference. Can be 0 to not look for defaults.
     */
    public FileManagerSwitchPreference (Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }

    /**
     * Runs after super.onBindViewHolder so applySwitchTheme is applied over whatever the superclass set on
     * holder.itemView.
     */
    @Override
    public void onBindViewHolder (androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder (holder);
        ThemeManager.getInstance ().getTheme (getContext ()).applySwitchTheme (getContext (), holder.itemView);
    }
}
