package com.teltario.filemanager.adapter.grouper.categoryparser;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.teltario.filemanager.provider.GameAppDao;
import com.teltario.filemanager.provider.GameAppType;

/**
 * Sorts installed apps into games and other apps in the game table. The app stores' category pages
 * can't be reached from here, so the category is the one the app declares in its manifest
 * (android:appCategory, or the older isGame flag).
 */
public class PackageInstallHandler {

    /** Classifies every installed app. */
    public static void refresh(Context context) {
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            save(context, info);
        }
    }

    /** Classifies one app that was just installed. */
    public static void onPackageInstalled(Context context, String packageName) {
        try {
            save(context, context.getPackageManager().getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Removed again before it was classified.
        }
    }

    @SuppressWarnings("deprecation")
    private static void save(Context context, ApplicationInfo info) {
        boolean game = info.category == ApplicationInfo.CATEGORY_GAME || (info.flags & ApplicationInfo.FLAG_IS_GAME) != 0;
        ContentValues values = new ContentValues();
        values.put("_package_name", info.packageName);
        values.put("_category", String.valueOf(info.category));
        values.put("_is_game", (game ? GameAppType.GAME_APP : GameAppType.NOT_GAME_APP).ordinal());
        GameAppDao.saveGameApp(context, values);
    }
}
