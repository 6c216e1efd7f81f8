/*
 * Writes and reads the lastSyncTime column of the provider row at sync_result_preference/curated.
 * This is the same table where SyncTask keeps one numbered row per apps source.
 */
package com.teltario.apprecommend.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.apprecommend.provider.ProviderConfig;

/** Time of the last scheduled curated sync, kept in the provider's sync result table. */
public class SyncPrefs {

    private static Uri uri(Context context) {
        return Uri.withAppendedPath(ProviderConfig.getBaseUri(context), "sync_result_preference/curated");
    }

    public static void updateLastSync(Context context) {
        ContentValues values = new ContentValues();
        // Wall-clock time in milliseconds.
        values.put("lastSyncTime", System.currentTimeMillis());
        context.getContentResolver().insert(uri(context), values);
    }

    /** 0 before the first sync. */
    public static long getLastSyncTime(Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri(context), new String[] { "lastSyncTime" },
                null, null, null)) {
            // Returns 0 when the cursor is null or holds no row.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }
}
