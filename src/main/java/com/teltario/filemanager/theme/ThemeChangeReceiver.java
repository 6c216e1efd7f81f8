/*
 * Receives theme-change broadcasts and hands each one to the ThemeManager singleton. Three actions
 * are recognised: one carries only a package name and goes to changeApkTheme, one carries package,
 * module list, public key and apply scope and goes to changeZipTheme, and one carries a package
 * name and goes to changeDiyTheme. Each call passes true as the final argument. Any other action
 * is ignored.
 */
package com.teltario.filemanager.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import theming.ThemeManager;

public class ThemeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant string is the receiver of equals, so a broadcast with a null action falls
        // through every branch without throwing.
        if ("asus.intent.action.THEME_CHANGE".equals(action)) {
            applyApkTheme(context, intent.getStringExtra("package_name"));
        }
        else if ("com.teltario.themeapp.THEME_CHANGE".equals(action)) {
            // The type defaults to 0 when the extra is missing, so a broadcast without it is
            // treated as a ZIP theme.
            int themeType = intent.getIntExtra("com.teltario.themeapp.extra.THEME_TYPE", 0);
            // Only ZIP themes (type 0) are handled here.
            if (themeType == 0) {
                // Missing extras arrive here as null strings or a null module list, and the scope
                // defaults to 0. All of them are passed on unchanged.
                applyZipTheme(
                        context,
                        intent.getStringExtra("com.teltario.themeapp.extra.PACKAGE_NAME"),
                        intent.getStringArrayListExtra("com.teltario.themeapp.extra.MODULES"),
                        intent.getStringExtra("com.teltario.themeapp.extra.PUBLIC_KEY"),
                        intent.getIntExtra("com.teltario.themeapp.extra.APPLY_SCOPE", 0)
                );
            }
        }
        else if ("com.teltario.themeapp.THEME_CHANGE_DIY".equals(action)) {
            // Uses the same package-name extra key as the ZIP branch, not the key the first action
            // uses.
            applyDiyTheme(context, intent.getStringExtra("com.teltario.themeapp.extra.PACKAGE_NAME"));
        }
    }

    private void applyApkTheme(Context context, String packageName) {
        Log.i("ThemeChangeReceiver", "APK Theme Change : " + packageName);
        ThemeManager.getInstance().changeApkTheme(context, packageName, true);
    }

    private void applyZipTheme(Context context, String packageName, List<String> modules, String publicKey, int scope) {
        Log.i("ThemeChangeReceiver", "ZIP Theme Change : " + packageName);
        ThemeManager.getInstance().changeZipTheme(context, packageName, modules, publicKey, scope, true);
    }

    private void applyDiyTheme(Context context, String packageName) {
        Log.i("ThemeChangeReceiver", "DIY Theme Change : " + packageName);
        ThemeManager.getInstance().changeDiyTheme(context, packageName, true);
    }
}
