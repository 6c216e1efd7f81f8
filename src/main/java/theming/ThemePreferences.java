package theming;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.filemanager.utility.ThemeUtils;

/**
 * The theme the user last applied from the theme app, kept in the "theme" preferences.
 */
public final class ThemePreferences {
    public static final int TYPE_APK = 0;
    public static final int TYPE_ZIP = 1;
    public static final int TYPE_DIY = 2;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("theme", Context.MODE_PRIVATE);
    }

    /** The saved theme, or null when none was ever applied. */
    public static ThemeUtils.ThemeConfig load(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("package_name")) {
            return null;
        }
        return new ThemeUtils.ThemeConfig(prefs.getString("package_name", null),
                prefs.getInt("type", TYPE_APK), prefs.getBoolean("dark", false));
    }

    static void save(Context context, String packageName, int type) {
        prefs(context).edit().putString("package_name", packageName).putInt("type", type).apply();
    }
}
