/*
 * Opens or creates the SQLite database accountInfo.db at version 1, holding the PcAccounts table
 * that AccountStore's columns refer to. onUpgrade is empty, so a version change leaves the
 * existing table untouched.
 */
package com.teltario.filemanager.samba.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

	final PCAccountInfoProvider provider;

	public DatabaseHelper(PCAccountInfoProvider provider,
			Context  context) {
		super(context, "accountInfo.db", null, 1);
		this.provider = provider;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All four data columns are NOT NULL, so a row missing any of them is rejected.
		db
				.execSQL("create table PcAccounts (_id integer primary key autoincrement, pc_name text not null, ip_address text not null, account_name text not null, password text not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
			int oldVersion, int newVersion) {

	}

}
