/*
 * Creates and versions the SQLite database "download_db_9". It holds one cache table plus a task
 * table and a group table for each storage backend, whose column orders DbColumns mirrors.
 * onCreate builds every table with CREATE TABLE IF NOT EXISTS. Both onUpgrade and onDowngrade call
 * dropAllTables and then onCreate, so any version change discards all stored tasks and groups with
 * no migration. DownloadUploadCache.deleteAllCacheFiles runs along with those drops and also in
 * onCreate, so the files on disk are cleared together with the tables.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DownloadDbHelper extends SQLiteOpenHelper{
    /**
     * Read once from DebugConfig when the class loads. It only controls the dropAllTables and
     * version-change logs, because tableExists and onCreate log unconditionally.
     */
    private static final boolean debugEnabled= DebugConfig.debugEnabled;

    public DownloadDbHelper(Context context) {
        // Version 10 is compared with the version stored in the file: a lower stored version calls
        // onUpgrade and a higher one calls onDowngrade. onCreate runs only for a new database, so
        // any schema change here needs this number raised.
        super(context, "download_db_9", null, 10);
    }

    /**
     * Must name all 17 tables that onCreate creates, with the exact same spelling. A table left
     * out would survive an upgrade, and because the CREATE statements use IF NOT EXISTS it would
     * keep its old columns.
     */
    private ArrayList<String> getTableNames(){
        ArrayList<String> result = new ArrayList<String>();
        result.add("download_and_upload_cache_table");
        result.add("skydrive_task_group_table");
        result.add("skydrive_task_table");
        result.add("dropbox_resume_table");
        result.add("dropbox_task_group_table");
        result.add("asuswebstorage_task_table");
        result.add("asuswebstorage_task_group_table");
        result.add("homecloud_task_table");
        result.add("homecloud_task_group_table");
        result.add("googledrive_resume_table");
        result.add("google_task_group_table");
        result.add("baidupcs_resume_table");
        result.add("baidupcs_task_group_table");
        result.add("aucloud_resume_table");
        result.add("aucloud_task_group_table");
        result.add("yandex_resume_table");
        result.add("yandex_task_group_table");
        return result;
    }

    /**
     * The cache files are deleted before any table is dropped, so they are removed in the same
     * step that discards the cache rows.
     */
    private void dropAllTables(SQLiteDatabase db_in){
        DownloadUploadCache.getInstance().deleteAllCacheFiles();
        ArrayList<String> mTableList = getTableNames();
        if(debugEnabled) Log.d("SQLiteOpenHelper", "dropAllTable mTableList.size():"+mTableList.size());
        for(int i = 0; i < mTableList.size(); i++){
            String tableName = mTableList.get(i);
            if(debugEnabled && debugEnabled) Log.d("SQLiteOpenHelper", "dropAllTable tableName:" + tableName);
            // IF EXISTS keeps a missing table, such as one never created by an older schema, from
            // throwing and stopping the loop halfway.
            String deleteTableSql = " DROP TABLE IF EXISTS " + tableName;
            db_in.execSQL(deleteTableSql);
        }
    }

    /**
     * Counts sqlite_master entries of type 'table' with the trimmed name. For example,
     * "yandex_task_group_table " becomes "yandex_task_group_table", the count is 1, and the result
     * is true. A null name returns false without a query, and any exception also gives false.
     */
    public boolean tableExists(SQLiteDatabase db_in, String tableName){
        Cursor cursor = null;
        boolean isExist = false;
        Log.d("SQLiteOpenHelper", "tabbleIsExist tableName:" + tableName);
        if(tableName != null ){
            try{
                // The name is bound through ?, so it is never spliced into the SQL text. SQLite
                // matches the sqlite_master identifier regardless of case.
                String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
                cursor = db_in.rawQuery(sql, new String[]{tableName.trim()});
                if(cursor.moveToNext())
                    if(cursor.getInt(0) > 0)
                        isExist = true;
            } catch (Exception e) {
                Log.e("SQLiteOpenHelper", "tabbleIsExist Exception:" + e.toString());
            } finally {
                // Closes the cursor on both the success and the exception path.
                if(cursor != null)
                    cursor.close();
            }
        }
        return isExist;
    }

    @Override
    public void onCreate(SQLiteDatabase db_in) {
        // The cache table is absent both for a brand-new database and right after dropAllTables,
        // and in either case the cache files are deleted. If onCreate is run on a database that
        // still has the table, the files are kept.
        boolean isExist = tableExists(db_in, "download_and_upload_cache_table");
        Log.d("SQLiteOpenHelper", "onCreate isExist:" + isExist);
        if(!isExist){
            DownloadUploadCache.getInstance().deleteAllCacheFiles();
        }
        // The column order must stay in step with DbColumns.downloadCacheColumns. SQLite gives
        // "long integer" INTEGER affinity because the type contains INT, and gives "boolean"
        // NUMERIC affinity, so success is stored as a number.
        String createDownloadAndUploadTableSql = "Create table if not exists " +
                "download_and_upload_cache_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "url_src text," +//2
                "file_path text," +//3
                "file_size long integer," +//4
                "request_counter integer," +//5
                "last_modify_date text," +//6
                "storage_type integer," +//7
                "_index text," +//8
                "success boolean," +//9
                "file_name text," +//10
                "dest_path text," +//11
                "file_md5 text" +//12
                " );";
        // IF NOT EXISTS makes each statement a no-op for a table that is already present, so
        // calling onCreate again does not throw. It also does not change that table's columns.
        db_in.execSQL(createDownloadAndUploadTableSql);

        // task_directory is stored as an integer in this table and in every other task table.
        String createSkydriveTableSql = "Create table if not exists " +
                "skydrive_task_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "task_uuid text," +//2
                "task_state integer," +//3
                "task_type integer," +//4
                "task_directory integer," +//5
                "task_file_scr_path text," +//6
                "task_file_tmp_path text," +//7
                "task_file_parent_path text," +//8
                "task_file_dst_path text," +//9
                "task_file_size long integer," +//10
                "task_file_name text," +//11
                "task_file_id text," +//12
                "task_group_uuid text," +//13
                "task_msg_id text," +//14
                "task_progress long integer" +//15
                " );";
        db_in.execSQL(createSkydriveTableSql);

        // The same 8-column group layout is repeated below for every backend. Only the table name
        // changes.
        String createSkydriveGroupTableSql = "Create table if not exists " +
                "skydrive_task_group_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "group_uuid text," +//2
                "group_token text," +//3
                "group_file_size long integer," +//4
                "group_app_name text," +//5
                "group_app_type integer," +//6
                "group_net_type integer," +//7
                "group_account_name text" +//8
                " );";
        db_in.execSQL(createSkydriveGroupTableSql);

        // This is the only task table with task_uploadid and task_offset, at markers //16 and
        // //17, which are array indexes 15 and 16.
        String createDropboxTableSql = "Create table if not exists " +
                "dropbox_resume_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "task_id text," +//2
                "task_state integer," +//3
                "task_type integer," +//4
                "directory integer," +//5
                "file_scr_path text," +//6
                "file_tmp_path text," +//7
                "file_parent_path text," +//8
                "file_dst_path text," +//9
                "file_size long integer," +//10
                "file_name text," +//11
                "file_id text," +//12
                "task_group_uuid text," +//13
                "task_msg_id text," +//14
                "task_progress long integer," +//15
                "task_uploadid text," +//16
                "task_offset long integer" +//17
                ");";
        db_in.execSQL(createDropboxTableSql);

        String createDropboxGroupTableSql = "Create table if not exists " +
                "dropbox_task_group_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "group_uuid text," +//2
                "group_token text," +//3
                "group_file_size long integer," +//4
                "group_app_name text," +//5
                "group_app_type integer," +//6
                "group_net_type integer," +//7
                "group_account_name text" +//8
                " );";
        db_in.execSQL(createDropboxGroupTableSql);

        // Uses task_file_* names like the skydrive table, but is keyed by task_id and ends with
        // task_attribute, file_check_sum and translation_id.
        String createAsuswebstorageTaskTableSql = "Create table if not exists " +
                "asuswebstorage_task_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "task_id text," +//2
                "task_state integer," +//3
                "task_type integer," +//4
                "task_directory integer," +//5
                "task_file_scr_path text," +//6
                "task_file_tmp_path text," +//7
                "task_file_parent_path text," +//8
                "task_file_dst_path text," +//9
                "task_file_size long integer," +//10
                "task_file_name text," +//11
                "task_file_id text," +//12
                "task_group_uuid text," +//13
                "task_msg_id text," +//14
                "task_progress long integer," +//15
                "task_attribute text," +//16
                "file_check_sum text," +//17
                "translation_id text" +//18
                " );";
        db_in.execSQL(createAsuswebstorageTaskTableSql);

        String createAsuswebstorageGroupTableSql = "Create table if not exists " +
                "asuswebstorage_task_group_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "group_uuid text," +//2
                "group_token text," +//3
                "group_file_size long integer," +//4
                "group_app_name text," +//5
                "group_app_type integer," +//6
                "group_net_type integer," +//7
                "group_account_name text" +//8
                " );";
        db_in.execSQL(createAsuswebstorageGroupTableSql);

        // Same as the asuswebstorage task table, except that task_device_id is inserted before
        // file_check_sum, which shifts the last two columns by one position.
        String createHomecloudTaskTableSql = "Create table if not exists " +
                "homecloud_task_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "task_id text," +//2
                "task_state integer," +//3
                "task_type integer," +//4
                "task_directory integer," +//5
                "task_file_scr_path text," +//6
                "task_file_tmp_path text," +//7
                "task_file_parent_path text," +//8
                "task_file_dst_path text," +//9
                "task_file_size long integer," +//10
                "task_file_name text," +//11
                "task_file_id text," +//12
                "task_group_uuid text," +//13
                "task_msg_id text," +//14
                "task_progress long integer," +//15
                "task_attribute text," +//16
                "task_device_id text," +//17
                "file_check_sum text," +//18
                "translation_id text" +//19
                " );";
        db_in.execSQL(createHomecloudTaskTableSql);

        String createHomecloudGroupTableSql = "Create table if not exists " +
                "homecloud_task_group_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "group_uuid text," +//2
                "group_token text," +//3
                "group_file_size long integer," +//4
                "group_app_name text," +//5
                "group_app_type integer," +//6
                "group_net_type integer," +//7
                "group_account_name text" +//8
                " );";
        db_in.execSQL(createHomecloudGroupTableSql);

        // Ends with task_upload_url. The aucloud and yandex task tables below repeat this exact
        // layout.
        String createGoogledriveTaskTableSql = "Create table if not exists " +
                "googledrive_resume_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "task_id text," +//2
                "task_state integer," +//3
                "task_type integer," +//4
                "directory integer," +//5
                "file_scr_path text," +//6
                "file_tmp_path text," +//7
                "file_parent_path text," +//8
                "file_dst_path text," +//9
                "file_size long integer," +//10
                "file_name text," +//11
                "file_id text," +//12
                "task_group_uuid text," +//13
                "task_msg_id text," +//14
                "task_progress long integer," +//15
                "task_upload_url text" +//16
                " );";
        db_in.execSQL(createGoogledriveTaskTableSql);

        // This group table is named google_task_group_table, not with the googledrive prefix of
        // its task table, and getTableNames uses the same name.
        String createGoogleTaskGroupTableSql = "Create table if not exists " +
                "google_task_group_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "group_uuid text," +//2
                "group_token text," +//3
                "group_file_size long integer," +//4
                "group_app_name text," +//5
                "group_app_type integer," +//6
                "group_net_type integer," +//7
                "group_account_name text" +//8
                " );";
        db_in.execSQL(createGoogleTaskGroupTableSql);

        // Has the googledrive layout plus a final file_md5 column.
        String createBaidupcsTaskTableSql = "Create table if not exists " +
                "baidupcs_resume_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "task_id text," +//2
                "task_state integer," +//3
                "task_type integer," +//4
                "directory integer," +//5
                "file_scr_path text," +//6
                "file_tmp_path text," +//7
                "file_parent_path text," +//8
                "file_dst_path text," +//9
                "file_size long integer," +//10
                "file_name text," +//11
                "file_id text," +//12
                "task_group_uuid text," +//13
                "task_msg_id text," +//14
                "task_progress long integer," +//15
                "task_upload_url text," +//16
                "file_md5 text" +//17
                " );";
        db_in.execSQL(createBaidupcsTaskTableSql);

        String createBaidupcsGroupTableSql = "Create table if not exists " +
                "baidupcs_task_group_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "group_uuid text," +//2
                "group_token text," +//3
                "group_file_size long integer," +//4
                "group_app_name text," +//5
                "group_app_type integer," +//6
                "group_net_type integer," +//7
                "group_account_name text" +//8
                " );";
        db_in.execSQL(createBaidupcsGroupTableSql);

        String createAucloudTaskTableSql = "Create table if not exists " +
                "aucloud_resume_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "task_id text," +//2
                "task_state integer," +//3
                "task_type integer," +//4
                "directory integer," +//5
                "file_scr_path text," +//6
                "file_tmp_path text," +//7
                "file_parent_path text," +//8
                "file_dst_path text," +//9
                "file_size long integer," +//10
                "file_name text," +//11
                "file_id text," +//12
                "task_group_uuid text," +//13
                "task_msg_id text," +//14
                "task_progress long integer," +//15
                "task_upload_url text" +//16
                " );";
        db_in.execSQL(createAucloudTaskTableSql);

        String createAucloudGroupTableSql = "Create table if not exists " +
                "aucloud_task_group_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "group_uuid text," +//2
                "group_token text," +//3
                "group_file_size long integer," +//4
                "group_app_name text," +//5
                "group_app_type integer," +//6
                "group_net_type integer," +//7
                "group_account_name text" +//8
                " );";
        db_in.execSQL(createAucloudGroupTableSql);

        String createYandexTaskTableSql = "Create table if not exists " +
                "yandex_resume_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "task_id text," +//2
                "task_state integer," +//3
                "task_type integer," +//4
                "directory integer," +//5
                "file_scr_path text," +//6
                "file_tmp_path text," +//7
                "file_parent_path text," +//8
                "file_dst_path text," +//9
                "file_size long integer," +//10
                "file_name text," +//11
                "file_id text," +//12
                "task_group_uuid text," +//13
                "task_msg_id text," +//14
                "task_progress long integer," +//15
                "task_upload_url text" +//16
                " );";
        db_in.execSQL(createYandexTaskTableSql);

        String createYandexGroupTableSql = "Create table if not exists " +
                "yandex_task_group_table" +//0
                "(" +
                "_id integer primary key autoincrement," +//1
                "group_uuid text," +//2
                "group_token text," +//3
                "group_file_size long integer," +//4
                "group_app_name text," +//5
                "group_app_type integer," +//6
                "group_net_type integer," +//7
                "group_account_name text" +//8
                " );";
        db_in.execSQL(createYandexGroupTableSql);

    }

    /**
     * The default SQLiteOpenHelper.onDowngrade throws. This override instead wipes the database
     * and rebuilds it at the new version, losing all stored rows.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db_in, int oldVersion, int newVersion) {
        if(debugEnabled) Log.d("SQLiteOpenHelper", "onDowngrade oldVersion:"+oldVersion + " newVersion:"+newVersion);
        dropAllTables(db_in);
        onCreate(db_in);
    }

    /**
     * There is no per-version migration. For example, a stored version 9 leads to onUpgrade(db, 9,
     * 10), which drops all 17 tables and then recreates them empty. The tables must be dropped
     * first because the IF NOT EXISTS creates would otherwise keep the old schemas.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db_in, int oldVersion, int newVersion) {
        if(debugEnabled) Log.d("SQLiteOpenHelper", "onUpgrade oldVersion:"+oldVersion + " newVersion:"+newVersion);
        dropAllTables(db_in);
        onCreate(db_in);
    }

}
