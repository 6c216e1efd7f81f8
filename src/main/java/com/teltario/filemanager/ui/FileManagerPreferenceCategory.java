package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;

import theming.ThemeManager;

/**
 * Preference category that restyles holder.itemView with the category styling of the ThemeHelper theme
 * for getContext().
 */
public class FileManagerPreferenceCategory extends PreferenceCategory {
    /**
     * Constructor to create a category.
     *
     * @param context The Context this is associated with.
     */
    public FileManagerPreferenceCategory (Context context) {
        super (context);
    }

    /**
     * @param context The Context this is associated with.
     * @param attrs   The attributes of the XML tag that is inflating the category.
     */
    public FileManagerPreferenceCategory (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    /**
     * @param context      The Context this is associated with.
     * @param attrs        The attributes of the XML tag that is inflating the category.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the category. Can be 0 to not look for defaults.
     */
    public FileManagerPreferenceCategory (Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }
    /**
     * Runs after super.onBindViewHolder so applyCategoryTheme has the last word on holder.itemView.
     */
    @Override
    public void onBindViewHolder (androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder (holder);
        ThemeManager.getInstance ().getTheme (getContext ()).applyCategoryTheme (getContext (), holder.itemView);
    }

}
