package com.teltario.apprecommend.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** A row of the device app table: an app on the device, its status and version. */
public class DeviceAppData {
    public String packageName;
    /** 1 installed, -1 disabled, -2 removed. */
    public int appStatus;
    public int versionCode;
    public String versionName;
    public long lastUpdateTime;

    public static Uri getUri(Context context) {
        return AppStatusStore.getAppStatusUri(context);
    }

    /** The table is initialized once it has been filled from the package manager. */
    public static boolean isInitialized(Context context) {
        try (Cursor cursor = context.getContentResolver().query(getUri(context), null, null, null, null)) {
            return cursor != null && cursor.getCount() > 0;
        }
    }

    /** Returns the stored row of the package, or null. */
    public static DeviceAppData find(Context context, String packageName) {
        try (Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(getUri(context), packageName), null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            DeviceAppData data = new DeviceAppData();
            data.packageName = packageName;
            data.appStatus = cursor.getInt(cursor.getColumnIndexOrThrow("appStatus"));
            data.versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("versionCode"));
            data.versionName = cursor.getString(cursor.getColumnIndexOrThrow("versionName"));
            data.lastUpdateTime = cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdateTime"));
            return data;
        }
    }

    /** An app that is on the device, enabled or disabled. */
    public boolean isActive() {
        return appStatus > 0 || appStatus == -1;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        values.put("appStatus", appStatus);
        values.put("versionCode", versionCode);
        values.put("versionName", versionName);
        values.put("lastUpdateTime", lastUpdateTime);
        return values;
    }

    /** Writes the row; one that the package already has is replaced. */
    public void insert(Context context, ContentValues values) {
        context.getContentResolver().insert(getUri(context), values);
    }

    public void delete(Context context) {
        context.getContentResolver().delete(Uri.withAppendedPath(getUri(context), packageName), null, null);
    }
}
