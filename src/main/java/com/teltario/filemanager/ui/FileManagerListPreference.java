package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import theming.ThemeManager;

/**
 * ListPreference that restyles holder.itemView with the ThemeHelper theme for getContext().
 */
public class FileManagerListPreference extends ListPreference {
    /**
     * Construct a new ListPreference object.
     *
     * @param context The Context in which to store preference values.
     */
    public FileManagerListPreference (Context context) {
        super (context);
    }

    /**
     * Construct a new ListPreference object.
     *
     * @param context The Context in which to store preference values.
     * @param attrs   Style attributes that supply default values for the
     *                ListPreference.
     */
    public FileManagerListPreference (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    /**
     * Construct a new ListPreference object.
     *
     * @param context      The Context in which to store preference values.
     * @param attrs        Style attributes that supply default values for the
     *                     ListPreference.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public FileManagerListPreference (Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }

    /**
     * Runs after super.onBindViewHolder so the preference theme is applied over whatever the superclass set on
     * holder.itemView.
     */
    @Override
    public void onBindViewHolder (androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder (holder);
        ThemeManager.getInstance ().getTheme (getContext ()).applyPreferenceTheme (getContext (), holder.itemView);
    }
}
