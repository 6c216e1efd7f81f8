package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;

import theming.ThemeManager;

/**
 * Preference category that restyles holder.a with the category styling of the ThemeHelper theme
 * for j().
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
     * Runs after super.Q so applyCategoryTheme has the last word on holder.a.
     */
    @Override
    public void Q (androidx.preference.l_2 holder) {
        super.Q (holder);
        ThemeManager.getInstance ().getTheme (j ()).applyCategoryTheme (j (), holder.a);
    }

}
