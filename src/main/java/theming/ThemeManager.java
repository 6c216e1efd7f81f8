package theming;

import android.content.Context;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.ThemeUtils;

import java.util.List;

/**
 * Holds the colours of the current theme and hands out the ThemeStyle that applies them to
 * activities and views. Theme changes from the theme app are saved and then reloaded here.
 */
public class ThemeManager {
    private static final ThemeManager INSTANCE = new ThemeManager();

    private ThemeStyle style = new ThemeStyle(0xFF1E88E5, false);

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    private boolean loaded;

    public synchronized ThemeStyle getTheme(Context context) {
        if (!loaded) {
            reload(context);
        }
        return style;
    }

    /** Reads the saved theme again and rebuilds the colours from it. */
    public synchronized void reload(Context context) {
        ThemeUtils.ThemeConfig config = ThemePreferences.load(context);
        style = new ThemeStyle(context.getColor(R.color.theme_color), config != null && config.dark);
        loaded = true;
    }

    public int getAccentColor() {
        return style.accentColor;
    }

    public int getTextColor() {
        return style.textColor;
    }

    public int getBackgroundColor() {
        return style.backgroundColor;
    }

    public void changeApkTheme(Context context, String packageName, boolean apply) {
        change(context, packageName, ThemePreferences.TYPE_APK, apply);
    }

    public void changeZipTheme(Context context, String packageName, List<String> modules,
            String publicKey, int scope, boolean apply) {
        change(context, packageName, ThemePreferences.TYPE_ZIP, apply);
    }

    public void changeDiyTheme(Context context, String packageName, boolean apply) {
        change(context, packageName, ThemePreferences.TYPE_DIY, apply);
    }

    private void change(Context context, String packageName, int type, boolean apply) {
        ThemePreferences.save(context, packageName, type);
        if (apply) {
            ThemeUtils.setCurrentTheme(ThemePreferences.load(context));
            reload(context);
        }
    }
}
