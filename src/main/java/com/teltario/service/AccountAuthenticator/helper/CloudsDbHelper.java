/*
 * Creates and seeds the SQLite schema behind the token store: a clouds catalogue, per-cloud
 * actions, locale and caller-app tables, a relation table linking them, and an empty authtokens
 * table. A change of schema version in either direction drops every table and rebuilds it from the
 * seed data. Stored auth tokens therefore do not survive a version change.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class CloudsDbHelper extends SQLiteOpenHelper {
	private final String dbName = "ASUSAccount";

	public CloudsDbHelper(Context context, String name) {
		// The last argument is the schema version. SQLiteOpenHelper compares it with the version
		// stored in the file and calls onUpgrade or onDowngrade when they differ. The name
		// argument, not the dbName field, selects the file.
		super(context, name, null, 20151225);
	}

	private void createTables(SQLiteDatabase db) throws IOException {
		db.execSQL("CREATE TABLE [clouds] ( [id] INT,[name] TEXT, [account_type] TEXT, [authtoken_type] TEXT, [package] TEXT, [version] TEXT); ");
		// Clouds 2 and 3 share one account_type and differ only in authtoken_type, and clouds 5
		// and 8 have an empty authtoken_type. Lookups by account type alone can therefore match
		// several rows.
		db.execSQL("INSERT INTO [clouds] VALUES(1,'googledrive','com.google','oauth2: https://www.googleapis.com/auth/drive','com.google.android.gsf.login','-1'),(2,'webstorage','com.teltario.account.asusservice','com.teltario.asusservice.aws',NULL,NULL),(3,'homecloud','com.teltario.account.asusservice','com.teltario.asusservice.aae',NULL,NULL),(4,'onedrive','com.teltario.account.skydriver','com.teltario.service.authentication.sd',NULL,NULL),(5,'dropbox','com.dropbox.android.account','',NULL,NULL),(6,'baidu','com.teltario.account.baidupcs','com.teltario.service.authentication.bd',NULL,NULL),(7,'aucloud','com.teltario.account.aucloud','com.teltario.service.authentication.auc',NULL,NULL),(8,'officalAWS','com.teltario.account.webstorage','','com.zallenor.asuswebstorage','2.1.3'),(9,'yandex','com.teltario.account.ydcloud','com.teltario.service.authentication.yd',NULL,NULL)");

		db.execSQL("CREATE TABLE [actions] ( [cloud_id] INT,  [intent] TEXT);");
		db.execSQL("INSERT INTO [actions] VALUES(8,'com.zallenor.asuswebstorage.awsaccountsetting'),(2,'android.intent.action.START_AUTOUPLOADSETTING');");
		db.execSQL("CREATE TABLE [locale] (  [id] INT,   [zone] CHAR);");
		// Locale ids are distinct powers of two. relation.locale_ids values such as 31 equal the
		// sum of all five ids, and 15 the sum of the first four.
		db.execSQL("INSERT INTO [locale] VALUES(1,'ww'),(2,'cn'),(4,'jp'),(8,'ru'),(16,'att')");
		db.execSQL("CREATE TABLE [relation] (  [cloud_id] INT,   [locale_ids] INT,   [caller_app_ids] INT,   [comment] TEXT);");
		db.execSQL("INSERT INTO [relation] VALUES(1,31,7,'googledrive'),(2,15,7,'webstorage'),(3,0,0,'homecloud'),(4,15,7,'onedrive'),(5,29,7,'dropbox'),(6,2,7,'baidu'),(7,4,2,'aucloud'),(8,0,0,'officialAWS'),(9,15,3,'yandex')");
		db.execSQL("CREATE TABLE [caller_app] (  [id] INT,   [name] TEXT);");
		// caller_app ids follow the same pattern, with 7 (1+2+4) stored as all.
		db.execSQL("INSERT INTO [caller_app] VALUES(1,'filemanager'),(2,'gallery'),(4,'music'),(7,'all')");
		// INTEGER PRIMARY KEY on cloud_id allows one token row per cloud, which is why
		// CloudTokenTask's insert or replace overwrites earlier tokens.
		db.execSQL("CREATE TABLE [authtokens] ( [cloud_id] INTEGER PRIMARY KEY ,   [account_name] TEXT NOT NULL,  [authtoken] TEXT);");
	}

	private void dropTables(SQLiteDatabase db) throws IOException {
		db.execSQL("DROP TABLE IF EXISTS [clouds];");
		db.execSQL("DROP TABLE IF EXISTS [actions];");
		db.execSQL("DROP TABLE IF EXISTS [locale];");
		db.execSQL("DROP TABLE IF EXISTS [relation];");
		db.execSQL("DROP TABLE IF EXISTS [caller_app];");
		db.execSQL("DROP TABLE IF EXISTS [authtokens];");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			createTables(db);
		} catch (IOException e) {
			// A failure here is only printed, whereas the upgrade and downgrade paths raise an
			// Error.
			e.printStackTrace();
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			dropTables(db);
			createTables(db);
		} catch (IOException e) {
			throw new Error("Error onDowngrade database");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			dropTables(db);
			createTables(db);
		} catch (IOException e) {
			throw new Error("Error onUpgrade database");
		}
	}
}
