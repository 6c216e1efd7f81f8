package com.teltario.filemanager.apprecommend;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.teltario.filemanager.utility.VFile;

/**
 * List entry for an installed game: it stands on the app's package file and shows the app's label.
 * values holds the game table's row of the package.
 */
public class GameLaunchFile extends VFile {
    private final String packageName;
    private final String label;
    private final int type;
    private final ContentValues values;

    public GameLaunchFile(Context context, String packageName, int type, ContentValues values) {
        super(sourceOf(context, packageName));
        this.packageName = packageName;
        this.type = type;
        this.values = values;
        PackageManager pm = context.getPackageManager();
        String name = packageName;
        try {
            name = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            // An app gone since the query keeps its package name.
        }
        this.label = name;
    }

    private static String sourceOf(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.sourceDir != null ? info.sourceDir : packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    @Override
    public String getName() {
        return label;
    }

    @Override
    public int getVFileType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }
}
