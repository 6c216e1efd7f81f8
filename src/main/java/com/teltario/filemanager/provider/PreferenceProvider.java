/*
 * Content provider that lets callers read and write a fixed whitelist of boolean shared
 * preferences. The URI path names the preferences file, and an empty path means the default file.
 * query returns a one-row cursor for exactly one requested key. update writes each whitelisted key
 * whose value has the expected type. insert, delete and getType do nothing.
 */
package com.teltario.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PreferenceProvider extends ContentProvider {
  /**
   * Maps each permitted key to the value class an update must carry; other keys are read back as
   * null and are never written.
   */
  public static final HashMap allowedKeyTypes = new HashMap<>();

  static {
    allowedKeyTypes.put("allow_fingerprint_to_unlock", Boolean.class);
    allowedKeyTypes.put("allow_face_to_unlock", Boolean.class);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  private boolean isSingleColumnProjection(String[] projection) {
    // query refuses null projections and projections with more than one column.
    return projection != null && projection.length == 1;
  }

  private Object[] getValues(String[] projection, SharedPreferences sharedPreferences) {
    final int columnCount = projection.length;

    // Reads every entry once and then picks the requested keys, so an allowed key that was never
    // set also comes back null.
    Map<String, ?> map = sharedPreferences.getAll();
    Object[] values = new Object[columnCount];

    for (int i = 0; i < columnCount; ++i) {
      if (!allowedKeyTypes.containsKey(projection[i])) {
        Log.w("PreferenceProvider", "ignore query request, key = " + projection[i] +
            ", this key doesn't in the whitelist.");
        values[i] = null;
        continue;
      }
      values[i] = map.get(projection[i]);
    }

    return values;
  }

  private String getPreferenceName(Uri uri) {
    if (uri == null) return null;
    return stripLeadingSlash(uri.getPath());
  }

  private String stripLeadingSlash(String path) {
    // Drops one leading slash only when something follows it: "/settings" gives "settings", while
    // a bare "/" is returned unchanged.
    if (path != null && path.length() > 1 && path.charAt(0) == '/') {
      return path.substring(1);
    }
    return path;
  }

  private SharedPreferences getPreferences(Uri uri) {
    String name = getPreferenceName(uri);
    // A null URI or an empty path selects the app's default preferences file.
    if (name == null || name.isEmpty()) {
      return PreferenceManager.getDefaultSharedPreferences(getContext());
    }
    return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  @Override
  public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    if (!isSingleColumnProjection(projection)) {
      Log.w("PreferenceProvider", "wrong projection length: " +
          (projection == null ? null : projection.length));
      return null;
    }

    SharedPreferences sharedPreferences = getPreferences(url);

    // The column is named after the key, and the single row holds its value or null.
    MatrixCursor mx = new MatrixCursor(projection);
    mx.addRow(getValues(projection, sharedPreferences));
    return mx;
  }

  @Override
  public String getType(Uri url) {
    return null;
  }

  @Override
  public Uri insert(Uri url, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri url, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
    SharedPreferences sharedPreferences = getPreferences(url);
    int count = 0;
    // Each key is handled on its own, so one rejected key does not stop the rest.
    for (String key : values.keySet()) {
      if (!allowedKeyTypes.containsKey(key)) {
        Log.w("PreferenceProvider", "ignore update request, key = " + key +
            ", this key doesn't in the whitelist.");
        continue;
      }

      Class expectType = (Class) allowedKeyTypes.get(key);
      Object value = values.get(key);
      // isInstance is false for null, so a null value for a whitelisted key is skipped like a
      // wrong type.
      if (!expectType.isInstance(value)) {
        Log.w("PreferenceProvider", "ignore update request, key = " + key +
            ", type = " + (value == null ? null : value.getClass().getName()) + ", expect type = " + expectType.getName());
        continue;
      }

      // Each write commits through its own apply; besides Boolean, the branches also accept
      // Integer, Float, Long and String values should the whitelist map a key to one of those
      // types.
      if (value instanceof Boolean) {
        sharedPreferences.edit().putBoolean(key, (boolean) value).apply();
      } else if (value instanceof Integer) {
        sharedPreferences.edit().putInt(key, (int) value).apply();
      } else if (value instanceof Float) {
        sharedPreferences.edit().putFloat(key, (float) value).apply();
      } else if (value instanceof Long) {
        sharedPreferences.edit().putLong(key, (long) value).apply();
      } else if (value instanceof String) {
        sharedPreferences.edit().putString(key, (String) value).apply();
      }

      Log.v("PreferenceProvider", "update preference data, key = " + key + ", value = " + value);

      // The result counts only the keys actually written.
      ++count;
    }

    return count;
  }
}
