/*
 * Keeps the settings in one static map, read and written only inside synchronized static methods.
 * load resets the map to two defaults. It then tries to fetch the server's JSON object and hand it
 * to the provider's preference table. Finally it overlays every stored row onto the map, so stored
 * values win and the defaults fill the gaps. Callers get a copy of the map or the sync mode as a
 * string.
 */
package com.teltario.apprecommend.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.apprecommend.provider.AppStatusStore;
import com.teltario.apprecommend.provider.ProviderConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The recommendation settings (sync mode, sync interval, engine status) that the server hands out
 * at /config of the address in the setting recommend.server. A load keeps them in the provider's
 * preference table, which stands in when the server can't be reached.
 */
public class ConfigManager {
    private static final String TAG = "ConfigManager";
    /**
     * Shared by every caller and guarded by the class lock.
     */
    private static final Map<String, Object> values = new HashMap<>();

    public static synchronized void load(Context context) {
        // Defaults for when the stored table lacks a key: curated mode and a 24-hour interval.
        values.clear();
        values.put("sync_mode", "curated");
        values.put("sync_interval_in_hours_curated", 24);
        try {
            JSONObject config = new JSONObject(fetch(System.getProperty("recommend.server") + "/config"));
            List<ContentValues> rows = new ArrayList<>();
            for (Iterator<String> keys = config.keys(); keys.hasNext();) {
                String key = keys.next();
                ContentValues row = new ContentValues();
                row.put("key", key);
                // Every value is stored as text: 24 becomes "24", true becomes "true", and a
                // nested object becomes its JSON text.
                row.put("value", String.valueOf(config.get(key)));
                rows.add(row);
            }
            Uri uri = Uri.withAppendedPath(ProviderConfig.getBaseUri(context), "clearAllAndBulkInsert/Preference");
            context.getContentResolver().bulkInsert(uri, rows.toArray(new ContentValues[0]));
        } catch (IOException | JSONException e) {
            // A failed fetch or invalid JSON leaves the stored rows as they were, and the query
            // below still reads them.
            Log.w(TAG, "Cannot load the configuration, using the stored one", e);
        }
        try (Cursor cursor = context.getContentResolver().query(AppStatusStore.getPreferenceUri(context),
                new String[] { "key", "value" }, null, null, null)) {
            // Runs whether or not the fetch worked, so the last stored settings come into force
            // either way.
            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(1);
                // One to nine digits with an optional minus always fit an int. For example, "24"
                // becomes Integer 24 and "-5" becomes -5, while "1234567890" and "1.5" stay
                // Strings.
                values.put(cursor.getString(0), value.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
            }
        }
    }

    public static synchronized Map<String, Object> getValues() {
        // Callers get a copy, so they cannot change the shared map, and later loads do not alter
        // what they hold.
        return new HashMap<>(values);
    }

    public static synchronized String getSyncMode() {
        // Before the first load the map is empty and this returns "null".
        return String.valueOf(values.get("sync_mode"));
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // getInputStream throws an IOException for a response code of 400 or above, which load
        // treats like an unreachable server. No timeouts are set on this connection.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
