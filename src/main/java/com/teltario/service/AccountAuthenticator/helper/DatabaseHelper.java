/*
 * SQLite helper that builds a fixed catalogue of cloud services at creation. The catalogue covers
 * the clouds, their actions, locales, caller apps and the relations between them, plus an empty
 * authtokens table. Any version change, up or down, drops all six tables and rebuilds them from
 * the same statements.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final String TAG = "ASUSAccount";
	public DatabaseHelper(Context context,String DBName) {

		// Schema version passed to SQLiteOpenHelper. Opening a file stored with a different
		// version runs onUpgrade or onDowngrade, which wipe every table, saved authtokens
		// included.
		super(context, DBName, null, 20151225);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {

		// An IOException during creation is only printed, so the database may open without its
		// tables.
		try {
			createDataBase(db);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {


                // Dropping before creating is required: without it, CREATE TABLE would fail on
                // tables that already exist.
                cleanDatabase(db);
                createDataBase(db);
            return;
        } catch (IOException e) {
            throw new Error("Error onUpgrade database");
        }

	}
        @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            cleanDatabase(db);
            createDataBase(db);
            return;
        } catch (IOException e) {
            throw new Error("Error onDowngrade database");
        }
	}

	private void createDataBase(SQLiteDatabase db) throws IOException{
		
		// The clouds table has no primary key. The INSERT supplies ids 1 to 9, and other tables
		// use them as cloud_id.
		String createClouds = "CREATE TABLE [clouds] ( [id] INT," +
                "[name] TEXT, [account_type] TEXT, [authtoken_type] TEXT, [package] TEXT, [version] TEXT); ";

        db.execSQL(createClouds);
    
        String insertClouds = "INSERT INTO [clouds] VALUES(1,'googledrive','com.google'," +
        "'oauth2: https://www.googleapis.com/auth/drive','com.google.android.gsf.login','-1')" +
        ",(2,'webstorage','com.teltario.account.asusservice','com.teltario.asusservice.aws',NULL,NULL)" +
        ",(3,'homecloud','com.teltario.account.asusservice','com.teltario.asusservice.aae',NULL,NULL)" +
        ",(4,'onedrive','com.teltario.account.skydriver','com.teltario.service.authentication.sd',NULL,NULL)" +
        ",(5,'dropbox','com.dropbox.android.account','',NULL,NULL)" + 
        ",(6,'baidu','com.teltario.account.baidupcs','com.teltario.service.authentication.bd',NULL,NULL)" +
        ",(7,'aucloud','com.teltario.account.aucloud','com.teltario.service.authentication.auc',NULL,NULL)" +
        ",(8,'officalAWS','com.asus.account.webstorage','','com.ecareme.asuswebstorage','2.1.3')" +
        ",(9,'yandex','com.teltario.account.ydcloud','com.teltario.service.authentication.yd',NULL,NULL)"; 

        db.execSQL(insertClouds);
        
        String createActions = "CREATE TABLE [actions] ( [cloud_id] INT, "+
                " [intent] TEXT);";
        db.execSQL(createActions);
        
        // Extra intent actions exist only for cloud ids 8 and 2.
        String insertActions = "INSERT INTO [actions] VALUES(8," +
                "'com.zallenor.asuswebstorage.awsaccountsetting'),(2,'android.intent.action.START_AUTOUPLOADSETTING');";
        
        db.execSQL(insertActions);
        
        String createLocal = "CREATE TABLE [locale] (  [id] INT," +
                "   [zone] CHAR);" ;
        db.execSQL(createLocal);
        
        // Locale ids are powers of two, so any sum of them names one set of locales.
        String insertLocal = "INSERT INTO [locale] VALUES(1,'ww'),(2,'cn')," +
                "(4,'jp'),(8,'ru'),(16,'att')";
        db.execSQL(insertLocal);
        String createRelation = "CREATE TABLE [relation] ( " +
                " [cloud_id] INT,  " +
                " [locale_ids] INT, " +
                "  [caller_app_ids] INT," +
                "   [comment] TEXT);";
        db.execSQL(createRelation);
        
        // locale_ids and caller_app_ids are sums of those ids. For example, 29 = 1+4+8+16, which
        // is ww, jp, ru and att. 31 covers all five locales. Caller value 7 = 1+2+4 equals the
        // 'all' row, 3 = 1+2 is filemanager and gallery, and 0 gives none.
        String insertRelation = "INSERT INTO [relation] VALUES"
                + "(1,31,7,'googledrive')" +
                ",(2,15,7,'webstorage')" +
                ",(3,0,0,'homecloud')" +
                ",(4,15,7,'onedrive')" +
                ",(5,29,7,'dropbox')" +
                ",(6,2,7,'baidu')" +
                ",(7,4,2,'aucloud')" +
                ",(8,0,0,'officialAWS')" +
                ",(9,15,3,'yandex')";

        db.execSQL(insertRelation);
        
        String createCallerApp = "CREATE TABLE [caller_app] ( "+
                " [id] INT, "+
                "  [name] TEXT);";
        db.execSQL(createCallerApp);
        String insertCallerApp = "INSERT INTO [caller_app] VALUES(1,'filemanager')," +
                "(2,'gallery'),(4,'music'),(7,'all')";

        db.execSQL(insertCallerApp);
        // cloud_id is the primary key, so each cloud holds at most one token row, and account_name
        // can't be null.
        String createAuthtoken = "CREATE TABLE [authtokens] ( " +
                "[cloud_id] INTEGER PRIMARY KEY " +
                ",  "+
                " [account_name] TEXT NOT NULL,"+
                "  [authtoken] TEXT);";
                db.execSQL(createAuthtoken);
	}
	
	/**
	 * IF EXISTS lets the drops run even when some tables were never created.
	 */
	private void cleanDatabase(SQLiteDatabase db) throws IOException {
	    String dropClouds = "DROP TABLE IF EXISTS [clouds];";
        db.execSQL(dropClouds);
        String dropActions = "DROP TABLE IF EXISTS [actions];";
        db.execSQL(dropActions);
        String deletedLocal = "DROP TABLE IF EXISTS [locale];" ;
        db.execSQL(deletedLocal);
        String deletedRelation = "DROP TABLE IF EXISTS [relation];";
        db.execSQL(deletedRelation);
        String dropCallerApp = "DROP TABLE IF EXISTS [caller_app];";

        db.execSQL(dropCallerApp);
        String deletedAuthtoken = "DROP TABLE IF EXISTS [authtokens];";
        db.execSQL(deletedAuthtoken);
	}
}
