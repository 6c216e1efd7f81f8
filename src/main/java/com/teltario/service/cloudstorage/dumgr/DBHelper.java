/*
 * Owns the local SQLite database that holds a transfer cache table plus, for each of the eight
 * cloud backends, a per-task table and a task-group table. onCreate builds all seventeen tables;
 * onUpgrade and onDowngrade both wipe them through dropAllTable and rebuild them through onCreate,
 * so any change of the schema version discards every saved task and group. dropAllTable takes its
 * table names from getTableList, which must stay in step with the tables onCreate creates.
 * DownloadAndUploadCache's deleteAllFileInCacheDB is called before the tables are dropped, and
 * onCreate calls it again whenever it finds the cache table absent.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    private final static boolean DBG = MgrLog.DBG;

    /**
     * Opens the database file download_db_9 at schema version 10. The framework calls onCreate
     * when the database is first created, onUpgrade when the stored version is below 10 and
     * onDowngrade when it is above. Raise this number whenever a CREATE statement changes, because
     * the IF NOT EXISTS clauses never alter a table that already exists.
     */
    public DBHelper(Context context) {
        super(context, "download_db_9", null, 10);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        // On first creation the table is missing, and after dropAllTable it has just been dropped,
        // so on both paths the cache-clearing call below runs; if onCreate were reached with the
        // table still present, that call would be skipped.
        boolean isExist = isExistTable(db, "download_and_upload_cache_table");
        Log.d("SQLiteOpenHelper", "onCreate isExist:" + isExist);
        if (!isExist) {
            DownloadAndUploadCache.getCacheInstance().deleteAllFileInCacheDB();
        }
        // SQLite accepts column types such as long integer and boolean as written: a declared type
        // containing INT gets INTEGER affinity and boolean gets NUMERIC affinity, so success is
        // stored as a number.
        sql = "Create table if not exists download_and_upload_cache_table"
                + "(_id integer primary key autoincrement,"
                + "url_src text,"
                + "file_path text,"
                + "file_size long integer,"
                + "request_counter integer,"
                + "last_modify_date text,"
                + "storage_type integer,"
                + "_index text,"
                + "success boolean,"
                + "file_name text,"
                + "dest_path text,"
                + "file_md5 text "
                + ");";
        // Each execSQL runs inside the transaction that SQLiteOpenHelper opens around onCreate, so
        // if one statement throws, the tables created before it in the same pass are rolled back
        // as well.
        db.execSQL(sql);

        // Column naming differs between tables: this table and the asuswebstorage and homecloud
        // tables prefix their columns with task_, while the resume tables use bare names such as
        // file_name, so code that reads them must use each table's exact column names.
        sql = "Create table if not exists skydrive_task_table"
                + "(_id integer primary key autoincrement,"
                + "task_uuid text,"
                + "task_state integer,"
                + "task_type integer,"
                + "task_directory integer,"
                + "task_file_scr_path text,"
                + "task_file_tmp_path text,"
                + "task_file_parent_path text,"
                + "task_file_dst_path text,"
                + "task_file_size long integer,"
                + "task_file_name text,"
                + "task_file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer "
                + ");";
        db.execSQL(sql);

        // Every task-group table below has this same eight-column layout, with uuid, token, total
        // size, app name and type, network type and account name; a column added to one group
        // table is not added to the others.
        sql = "Create table if not exists skydrive_task_group_table"
                + "(_id integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text "
                + ");";
        db.execSQL(sql);

        // Besides the shared task columns, this table adds task_uploadid and task_offset.
        sql = "Create table if not exists dropbox_resume_table"
                + "(_id integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_uploadid text,"
                + "task_offset long integer"
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists dropbox_task_group_table"
                + "(_id integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text "
                + ");";
        db.execSQL(sql);

        // Adds task_attribute, file_check_sum and translation_id; homecloud_task_table below
        // repeats these and also has task_device_id.
        sql = "Create table if not exists asuswebstorage_task_table"
                + "(_id integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "task_directory integer,"
                + "task_file_scr_path text,"
                + "task_file_tmp_path text,"
                + "task_file_parent_path text,"
                + "task_file_dst_path text,"
                + "task_file_size long integer,"
                + "task_file_name text,"
                + "task_file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_attribute text,"
                + "file_check_sum text,"
                + "translation_id text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists asuswebstorage_task_group_table"
                + "(_id integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists homecloud_task_table"
                + "(_id integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "task_directory integer,"
                + "task_file_scr_path text,"
                + "task_file_tmp_path text,"
                + "task_file_parent_path text,"
                + "task_file_dst_path text,"
                + "task_file_size long integer,"
                + "task_file_name text,"
                + "task_file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_attribute text,"
                + "task_device_id text,"
                + "file_check_sum text,"
                + "translation_id text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists homecloud_task_group_table"
                + "(_id integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text "
                + ");";
        db.execSQL(sql);

        // The googledrive, aucloud and yandex resume tables share this layout ending in
        // task_upload_url, and baidupcs_resume_table adds file_md5 after it. The matching group
        // table is named google_task_group_table, not googledrive_task_group_table.
        sql = "Create table if not exists googledrive_resume_table"
                + "(_id integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_upload_url text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists google_task_group_table"
                + "(_id integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists baidupcs_resume_table"
                + "(_id integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_upload_url text,"
                + "file_md5 text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists baidupcs_task_group_table"
                + "(_id integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists aucloud_resume_table"
                + "(_id integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_upload_url text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists aucloud_task_group_table"
                + "(_id integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists yandex_resume_table"
                + "(_id integer primary key autoincrement,"
                + "task_id text,"
                + "task_state integer,"
                + "task_type integer,"
                + "directory integer,"
                + "file_scr_path text,"
                + "file_tmp_path text,"
                + "file_parent_path text,"
                + "file_dst_path text,"
                + "file_size long integer,"
                + "file_name text,"
                + "file_id text,"
                + "task_group_uuid text,"
                + "task_msg_id text,"
                + "task_progress long integer,"
                + "task_upload_url text "
                + ");";
        db.execSQL(sql);

        sql = "Create table if not exists yandex_task_group_table"
                + "(_id integer primary key autoincrement,"
                + "group_uuid text,"
                + "group_token text,"
                + "group_file_size long integer,"
                + "group_app_name text,"
                + "group_app_type integer,"
                + "group_net_type integer,"
                + "group_account_name text "
                + ");";
        db.execSQL(sql);

    }

    /**
     * Counts the rows in sqlite_master whose type is table and whose name equals the trimmed
     * argument. count(*) always returns exactly one row, so the result is true only when that
     * count is above zero. A null name returns false before any query runs. Any exception is
     * logged and reported as false, and the cursor is closed in finally whenever it was opened.
     */
    public boolean isExistTable(SQLiteDatabase db, String tableName) {
        boolean result = false;
        Log.d("SQLiteOpenHelper", "tabbleIsExist tableName:" + tableName);
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            // Sqlite_master resolves because SQLite matches identifiers without regard to case;
            // the name is bound through the placeholder rather than concatenated.
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
            cursor = db.rawQuery(sql, new String[] { tableName.trim() });
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e("SQLiteOpenHelper", "tabbleIsExist Exception:" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * No migration takes place: every table is dropped and recreated empty, so tasks and groups
     * saved under the old version are lost. dropAllTable must run before onCreate, because
     * onCreate's IF NOT EXISTS statements would otherwise keep the old tables with their old
     * columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DBG) {
            Log.d("SQLiteOpenHelper", "onUpgrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        }
        dropAllTable(db);
        onCreate(db);
    }

    /**
     * A downgrade is handled the same way as an upgrade, so opening the database from a build that
     * declares a lower version wipes all tables instead of throwing, which SQLiteOpenHelper's
     * default onDowngrade does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DBG) {
            Log.d("SQLiteOpenHelper", "onDowngrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        }
        dropAllTable(db);
        onCreate(db);
    }

    /**
     * Called only from onUpgrade and onDowngrade, on the database the framework passes in. Drops
     * each name returned by getTableList; because of IF EXISTS, a name whose table was never
     * created passes without error.
     */
    private void dropAllTable(SQLiteDatabase db) {
        // clear the cache files first
        DownloadAndUploadCache.getCacheInstance().deleteAllFileInCacheDB();
        // then drop all table
        ArrayList<String> mTableList = getTableList();
        if (DBG) {
            Log.d("SQLiteOpenHelper", "dropAllTable mTableList.size():" + mTableList.size());
        }
        for (int i = 0; i < mTableList.size(); i++) {
            String tableName = mTableList.get(i);
            if (DBG) {
                if (DBG) {
                    Log.d("SQLiteOpenHelper", "dropAllTable tableName:" + tableName);
                }
            }
            String mysql = " DROP TABLE IF EXISTS " + tableName;
            db.execSQL(mysql);
        }
    }

    /**
     * Must name every table that onCreate creates, seventeen at present. A table left out here
     * survives upgrades with its old schema, because the recreate step skips tables that already
     * exist.
     */
    private ArrayList<String> getTableList() {
        ArrayList<String> mTableList = new ArrayList<String>();
        mTableList.add("download_and_upload_cache_table");

        mTableList.add("skydrive_task_group_table");
        mTableList.add("skydrive_task_table");

        mTableList.add("dropbox_resume_table");
        mTableList.add("dropbox_task_group_table");

        mTableList.add("asuswebstorage_task_table");
        mTableList.add("asuswebstorage_task_group_table");

        mTableList.add("homecloud_task_table");
        mTableList.add("homecloud_task_group_table");

        mTableList.add("googledrive_resume_table");
        mTableList.add("google_task_group_table");

        mTableList.add("baidupcs_resume_table");
        mTableList.add("baidupcs_task_group_table");

        mTableList.add("aucloud_resume_table");
        mTableList.add("aucloud_task_group_table");

        mTableList.add("yandex_resume_table");
        mTableList.add("yandex_task_group_table");
        return mTableList;
    }

}
