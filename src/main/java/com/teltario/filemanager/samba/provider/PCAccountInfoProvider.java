/*
 * Maps each provider call straight onto the PcAccounts table through a DatabaseHelper made in
 * onCreate. The uri argument is not read by any method, so every uri reaches the same table, and
 * projection, selection and sort order pass to SQLite unchanged. Inserts answer with a row URI
 * built on PcAccountColumns.contentUri, or null when the insert fails.
 */
package com.teltario.filemanager.samba.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The logins saved for the PCs of the network place (table PcAccounts: pc_name, ip_address,
 * account_name, password), read and written by AccountStore through PcAccountColumns.contentUri.
 */
public class PCAccountInfoProvider extends ContentProvider {

    private static final String TABLE = "PcAccounts";

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Every other method uses this helper, so they rely on the platform calling onCreate
        // first; returning true reports that the provider loaded.
        helper = new DatabaseHelper(this, getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Group-by and having are null, so rows come back ungrouped.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.teltario.pcaccount";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure; a row id of 7 gives contentUri with "/7"
        // appended.
        return id < 0 ? null : ContentUris.withAppendedId(PcAccountColumns.contentUri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Answers the number of rows removed; a null selection removes every row.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
