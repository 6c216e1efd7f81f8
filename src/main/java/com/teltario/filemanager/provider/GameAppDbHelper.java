/*
 * Creates the SQLite database for the game app table, made of one table named Game with an integer
 * key and columns for package name, category and game flag. The constructor ignores its name,
 * factory and version arguments and always opens the database named game_app at version 1.
 */
package com.teltario.filemanager.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class GameAppDbHelper extends SQLiteOpenHelper {
    GameAppDbHelper(
            final Context context,
            final String name,
            final SQLiteDatabase.CursorFactory factory,
            final int version
    ) {
        super(context, "game_app", null, 1);
    }
    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "Game" + " (" + "_ID" +
                " INTEGER PRIMARY KEY, " + "_package_name" +
                " TEXT, " + "_category" + " TEXT, " + "_is_game" +
                " INTERGER)");
    }
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                          final int newVersion) {

    }
}
