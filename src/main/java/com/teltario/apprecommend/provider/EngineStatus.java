package com.teltario.apprecommend.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Whether the recommendation engine is available: the setting "engine_status" of the server's
 * configuration kept in the preference table (1 available, 2 unavailable); 1 until a configuration
 * says otherwise.
 */
public class EngineStatus {

    public static int getStatus(Context context) {
        Uri uri = Uri.withAppendedPath(AppStatusStore.getPreferenceUri(context), "engine_status");
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { "value" }, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? Integer.parseInt(cursor.getString(0)) : 1;
        }
    }
}
