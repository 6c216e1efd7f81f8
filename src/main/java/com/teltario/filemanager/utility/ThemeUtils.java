package com.teltario.filemanager.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * The app's current theme: the dialog theme that dialogs read, the activity theme, and the colour
 * lookups of theme attributes that the tint code uses.
 */
public class ThemeUtils {
    public static final int[] DISABLED_STATE_SET = {-android.R.attr.state_enabled};
    public static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
    public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    public static final int[] SELECTED_STATE_SET = {android.R.attr.state_selected};
    public static final int[] EMPTY_STATE_SET = new int[0];

    /** AlertDialog theme of the current theme; 0 when none is set, and callers then take 5. */
    public static int dialogTheme;

    private static ThemeConfig currentConfig;

    /** One theme choice: where it came from and whether it is dark. */
    public static class ThemeConfig {
        public final String packageName;
        public final int type;
        public final boolean dark;

        public ThemeConfig(String packageName, int type, boolean dark) {
            this.packageName = packageName;
            this.type = type;
            this.dark = dark;
        }

        int getThemeResId() {
            return dark ? androidx.appcompat.R.style.Theme_AppCompat
                    : androidx.appcompat.R.style.Theme_AppCompat_Light;
        }
    }

    public static void setCurrentTheme(ThemeConfig config) {
        currentConfig = config;
        dialogTheme = config != null && config.dark ? android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK : 0;
    }

    /**
     * Sets the activity's theme from config, or from the current theme when config is null. With
     * neither, the manifest's theme stays.
     */
    public static void applyTheme(Activity activity, ThemeConfig config) {
        ThemeConfig applied = config != null ? config : currentConfig;
        if (applied != null) {
            activity.setTheme(applied.getThemeResId());
        }
    }

    public static boolean isDarkTheme(Context context) {
        return currentConfig != null && currentConfig.dark;
    }

    /** The context wrapped in the current theme (the context itself when no theme is set). */
    public static Context getThemedContext(Context context) {
        return currentConfig == null ? context
                : new ContextThemeWrapper(context, currentConfig.getThemeResId());
    }

    public static int getThemeAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** The attribute's colour with its alpha scaled by alpha (0..1). */
    public static int getThemeAttrColor(Context context, int attr, float alpha) {
        int color = getThemeAttrColor(context, attr);
        return (color & 0xFFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /** The attribute's colour at the theme's android:disabledAlpha. */
    public static int getDisabledThemeAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(null, new int[]{android.R.attr.disabledAlpha});
        float disabledAlpha;
        try {
            disabledAlpha = array.getFloat(0, 0.5f);
        } finally {
            array.recycle();
        }
        return getThemeAttrColor(context, attr, disabledAlpha);
    }
}
