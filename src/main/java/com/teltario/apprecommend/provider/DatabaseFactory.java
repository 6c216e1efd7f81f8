/*
 * Holds the table definitions as text without the CREATE TABLE prefix and builds a
 * SQLiteOpenHelper that creates them all, in array order, when a database of the given name is
 * first created. The helper is fixed at version 1 with an empty onUpgrade, so a change to TABLES
 * reaches only databases created after it.
 */
package com.teltario.apprecommend.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The tables of RecommendationProvider, under the names and columns its SQL uses. */
public class DatabaseFactory {
    /**
     * UNIQUE ON CONFLICT REPLACE on DeviceApp.packageName, Preference.key and
     * SyncResultPreference.sourceType makes an insert of an existing key replace the old row, so
     * each key keeps one row; AppIcon.packageName is UNIQUE without that clause, so a second
     * insert for the same package fails instead.
     */
    private static final String[] TABLES = {
        "RecommendedApp(_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, appTitle TEXT,"
            + " description TEXT, rawCategory TEXT, downloadUrl TEXT, impressionUrls TEXT,"
            + " adSource INTEGER, rank INTEGER)",
        "RawAppData(_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, rawData TEXT)",
        "DeviceApp(_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT UNIQUE ON CONFLICT REPLACE,"
            + " appStatus INTEGER, versionCode INTEGER, versionName TEXT, lastUpdateTime INTEGER,"
            + " timeLastStateChange INTEGER)",
        "DeviceAppCategory(_id INTEGER PRIMARY KEY AUTOINCREMENT, rawCategory TEXT, category TEXT)",
        "AppIcon(_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT UNIQUE, iconUrl TEXT,"
            + " iconFetchStatus INTEGER, _data TEXT)",
        "AppScreenshot(_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, screenshotIndex INTEGER,"
            + " screenshotUrl TEXT, screenshotFetchStatus INTEGER, _data TEXT)",
        "AppBanner(_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, bannerType TEXT,"
            + " bannerUrl TEXT, bannerFetchStatus INTEGER, _data TEXT)",
        "AppTrackingRecord(_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, launchType INTEGER,"
            + " trackingUrl TEXT, bannerType TEXT, timeStamp INTEGER)",
        "Preference(_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)",
        "SyncResultPreference(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " sourceType TEXT UNIQUE ON CONFLICT REPLACE, syncResult INTEGER, lastSyncTime INTEGER)",
    };

    public static SQLiteOpenHelper createHelper(Context context, String name) {
        return new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    // Each entry already reads "Name(columns)", so the prefix alone makes a
                    // complete statement.
                    db.execSQL("CREATE TABLE " + table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}
