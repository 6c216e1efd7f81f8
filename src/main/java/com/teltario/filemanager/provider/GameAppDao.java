/*
 * Reads and writes rows of the game app table through the content resolver at
 * GameAppProvider.CONTENT_URI. Loading keeps only rows flagged as games whose package is still
 * installed, and wraps each one in a GameLaunchFile. Saving is an update-or-insert keyed by
 * package name. The lookup reports whether a package has a row with a category set. Each method
 * runs its own query and keeps no state between calls.
 */
package com.teltario.filemanager.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltario.filemanager.apprecommend.GameLaunchFile;
import com.teltario.filemanager.utility.PackageUtils;

import java.util.ArrayList;

public  class GameAppDao {
    /**
     * @return game app table information (only installed games)
     */
    public static ArrayList<GameLaunchFile> loadGameApps(final Context context) {
        // The filter compares _is_game with the ordinal of GAME_APP, which is 1, so reordering
        // GameAppType would change which rows match.
        Cursor c = context.getContentResolver().query(GameAppProvider.CONTENT_URI,
                new String[] {
                        "_package_name",
                        "_category",
                        "_is_game"
                },
                "_is_game=?",
                new String[] {
                        String.valueOf(GameAppType.GAME_APP.ordinal())
                },
                null);
        ArrayList<GameLaunchFile> gameApps = new ArrayList<GameLaunchFile>();
        // A null cursor produces an empty list rather than an error.
        if (c != null) {
            while (c.moveToNext()) {
                String packageName = c.getString(c.getColumnIndex("_package_name"));
                // Rows for packages that are no longer installed are skipped but stay in the
                // table.
                if (PackageUtils.isPackageInstalled(context, packageName)) {
                    String category = c.getString(c.getColumnIndex("_category"));
                    int isGame = c.getInt(c.getColumnIndex("_is_game"));
                    // The three columns read from the row are copied into fresh ContentValues,
                    // which are handed to the GameLaunchFile.
                    ContentValues values = new ContentValues();
                    values.put("_package_name", packageName);
                    values.put("_category", category);
                    values.put("_is_game", isGame);
                    GameLaunchFile gameApp = new GameLaunchFile(context, packageName,
                            8, values);
                    gameApps.add(gameApp);
                }
            }
            c.close();
        }
        return gameApps;
    }
    /**
     * Update the row of the package in the values, or insert it if no row exists
     */
    public static void saveGameApp(final Context context, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        // update returns the count of changed rows, so 0 means no row has this package name and an
        // insert follows. The values must hold _package_name as a String, or the cast fails.
        if (resolver.update(GameAppProvider.CONTENT_URI,
                values,
                "_package_name=?",
                new String[] { (String) values.get("_package_name") }) == 0)  {
            resolver.insert(GameAppProvider.CONTENT_URI, values);
        }
    }

    /**
     * @return whether the given package name is in the database with a category
     */
    public static boolean isGameApp(final Context context, String packageName) {
        // Only rows with a non-null category match, so a package saved without a category counts
        // as absent whatever its _is_game value.
        Cursor c = context.getContentResolver().query(GameAppProvider.CONTENT_URI,
                new String[] {
                        "_package_name"
                },
                "_package_name=? and " +
                        "_category NOTNULL",
                new String[] { packageName } ,
                null);
        // A null cursor is treated the same as no match.
        if (c == null)
            return false;
        boolean found = c.getCount() != 0;
        c.close();
        return found;
    }

}
