/*
 * Serves the rows of one SQLite table through a content provider. The database is opened by
 * GameAppDbHelper, made once in onCreate. Each query, insert, update and delete goes straight to
 * the "Game" table with the caller's selection, whatever path the Uri carries.
 */
package com.teltario.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The game table ("Game" in GameAppDbHelper's database): one row a package, with its store category
 * and whether it is a game, as GameAppDao reads and writes it.
 */
public class GameAppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.teltario.filemanager.gameapp";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Game");

    private GameAppDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Database "game_app" at version 1, with no cursor factory; the helper opens the file only
        // on the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new GameAppDbHelper(getContext(), "game_app", null, 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query("Game", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always the directory MIME type, since the provider serves the table as one collection.
        return "vnd.android.cursor.dir/" + AUTHORITY + ".Game";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert("Game", null, values);
        // SQLiteDatabase.insert returns -1 on failure, so the caller gets null then; otherwise the
        // Uri ends with the new row id, such as ".../Game/7".
        return id < 0 ? null : Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete("Game", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update("Game", values, selection, selectionArgs);
    }
}
