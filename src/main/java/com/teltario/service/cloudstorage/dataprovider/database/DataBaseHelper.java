/*
 * Builds and manages the local SQLite database "data.db" at schema version 21: a file table linked
 * to a folder table through folderid, temp copies of both, a view joining every folder to its
 * files, and three views limited to one mimetype code each. Callers share one helper from
 * getInstance. When the database is first created, onCreate runs ANALYZE and raises pendingReopen,
 * and the overridden getWritableDatabase then closes and reopens the connection once. Any version
 * change, up or down, drops every table and view and rebuilds through onCreate, so stored rows do
 * not survive it; each build ends by requesting a sync.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

    private final Context context;

    /**
     * Private so instances come only from getInstance. The null factory gives default cursors. 21
     * is the schema version compared with the file's stored version, so raising or lowering it
     * sends existing databases through onUpgrade or onDowngrade and wipes them.
     */
    private DataBaseHelper(Context context, String name, boolean analyze) {
        super(context, name, null, 21);
        this.context = context;
        this.runAnalyze = analyze;
    }

    /**
     * Single shared helper, created lazily under the class lock in getInstance and never reset.
     */
    private static DataBaseHelper instance = null;
    /**
     * Fixed at construction and decides whether onCreate runs ANALYZE; getInstance always passes
     * true.
     */
    private final boolean runAnalyze;
    /**
     * Set by onCreate right after ANALYZE; the overridden getWritableDatabase clears it and closes
     * and reopens the connection once.
     */
    private boolean pendingReopen = false;

    /**
     * The first caller's context is kept for the life of the process, and later contexts are
     * ignored. Synchronized so two threads racing on the first call cannot build two helpers on
     * the same file.
     */
    public synchronized static DataBaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DataBaseHelper(context, "data.db", true);
        return instance;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The framework call may open the file for the first time and run onCreate, which is why
        // pendingReopen is checked only after it returns. Example: on a fresh install onCreate
        // runs, ANALYZE executes and the flag becomes true, so the connection is closed and
        // reopened; later calls find the flag false and return the cached connection.
        SQLiteDatabase db = super.getWritableDatabase();
        if (pendingReopen) { //now is reopen after analyze
            pendingReopen = false;
            // Closing drops the connection that was open while ANALYZE ran. The reopened file
            // already records version 21, so onCreate does not run again and the flag stays false.
            close();
            db = super.getWritableDatabase();
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Select used only as the body of view_files_image; String.format turns the filter into
        // file.[mimetype]=1. Because the filter tests a file column after a left join, folders
        // with no matching file produce no rows, so the view holds image rows only. It includes
        // the pixel size, camera and location columns that the video and music selects leave out.
        String CREATE_IMAGE_TABLE = String.format("select "
                + "file.[_id], file.[cloud_id], file.[name], file.[mimetype], file.[mimetype_detail], "
                + "file.[thumbnail], file.[thumbnail_uri], file.[rawfile], file.[rawfile_width], "
                + "file.[rawfile_height], file.[rawfile_uri], file.[linkuri], file.[size], "
                + "file.[camera_make], file.[camera_model], file.[location_latitude], "
                + "file.[location_longitude], file.[location_altitude], file.[lastmodifytime], "
                + "file.[createtime], file.[verify], file.[sync_status], file.[ext], "
                + "folder.[_id] as folder_id, folder.[cloud_id] as folder_cloud_id, folder.[cloud_type], "
                + "folder.[name] as folder_name, folder.[user_id], folder.[path], folder.[hasfile], "
                + "folder.[lastmodifytime] as folder_lastmodifytime, folder.[createtime] as "
                + "folder_createtime, folder.[cover_cloud_id] as folder_coverid from folder left join "
                + "file on folder.[_id]=file.[folderid] where file.[mimetype]=%s", 1);

        // Body of view_files_video with the filter file.[mimetype]=2; it carries duration, artist,
        // track_name and album in place of the image-only size, camera and location columns.
        String CREATE_VIDEO_TABLE = String.format("select "
                + "file.[_id], file.[cloud_id], file.[name], file.[mimetype], file.[mimetype_detail], "
                + "file.[thumbnail], file.[thumbnail_uri], file.[rawfile], file.[rawfile_uri], "
                + "file.[linkuri], file.[duration], file.[artist], file.[track_name], file.[album], file.[size], "
                + "file.[lastmodifytime], file.[createtime], file.[verify], file.[sync_status], "
                + "file.[ext], folder.[_id] as folder_id, folder.[cloud_id] as folder_cloud_id, "
                + "folder.[cloud_type], folder.[name] as folder_name, folder.[user_id], "
                + "folder.[path], folder.[hasfile], folder.[lastmodifytime] as folder_lastmodifytime, "
                + "folder.[createtime] as folder_createtime, folder.[cover_cloud_id] as folder_coverid "
                + "from folder left join file on folder.[_id]=file.[folderid] "
                + "where file.[mimetype]=%s", 2);

        // Body of view_files_music with the filter file.[mimetype]=4; its column list is the same
        // as the video select.
        String CREATE_MUSIC_TABLE = String.format("select "
                + "file.[_id], file.[cloud_id], file.[name], file.[mimetype], file.[mimetype_detail], "
                + "file.[thumbnail], file.[thumbnail_uri], file.[rawfile], file.[rawfile_uri], "
                + "file.[linkuri], file.[duration], file.[artist], file.[track_name], file.[album], "
                + "file.[size], file.[lastmodifytime], file.[createtime], file.[verify], "
                + "file.[sync_status], file.[ext], folder.[_id] as folder_id, folder.[cloud_id] as folder_cloud_id, "
                + "folder.[cloud_type], folder.[name] as folder_name, folder.[user_id], folder.[path], "
                + "folder.[hasfile], folder.[lastmodifytime] as folder_lastmodifytime, "
                + "folder.[createtime] as folder_createtime, folder.[cover_cloud_id] as folder_coverid "
                + "from folder left join file on folder.[_id]=file.[folderid] "
                + "where file.[mimetype]=%s", 4);

        // Main file table. folderid points at folder._id, the key every view joins on;
        // url_expired_time is stored here but none of the views select it.
        String CREATE_FILE_TABLE = "CREATE TABLE if not exists file ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "cloud_id TEXT,"
                + "name TEXT,"
                + "mimetype INTEGER,"
                + "mimetype_detail TEXT,"
                + "url_expired_time INTEGER,"
                + "folderid INTEGER REFERENCES [Folder]([_id]),"
                + "thumbnail TEXT,"
                + "thumbnail_uri TEXT,"
                + "rawfile TEXT,"
                + "rawfile_width INTEGER,"
                + "rawfile_height INTEGER,"
                + "rawfile_uri TEXT,"
                + "linkuri TEXT,"
                + "duration INTEGER,"
                + "artist TEXT,"
                + "track_name TEXT,"
                + "album TEXT,"
                + "size INTEGER,"
                + "camera_make INTEGER,"
                + "camera_model INTEGER,"
                + "location_latitude INTEGER,"
                + "location_longitude INTEGER,"
                + "location_altitude INTEGER,"
                + "lastmodifytime INTEGER,"
                + "createtime INTEGER,"
                + "verify TEXT,"
                + "sync_status INTEGER,"
                + "ext TEXT"
                + ");";

        // Folder table. upperid is stored but no view exposes it, while hasfile, path and
        // cover_cloud_id are repeated on every joined file row.
        String CREATE_FOLDER_TABLE = "CREATE TABLE if not exists folder ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "cloud_id TEXT,"
                + "cloud_type INTEGER,"
                + "name TEXT,"
                + "user_id TEXT,"
                + "path TEXT,"
                + "hasfile INTEGER,"
                + "upperid INTEGER,"
                + "lastmodifytime INTEGER,"
                + "createtime INTEGER,"
                + "cover_cloud_id TEXT,"
                + "ext TEXT"
                + ");";

        // Unfiltered view over all mimetypes. With the left join, a folder holding no files still
        // gives one row, with null file columns next to its own folder columns. Camera and
        // location columns are left out.
        String CREATE_VIEW_FILE_TABLE = "CREATE VIEW if not exists view_file AS "
                + "select "
                + "file.[_id], "
                + "file.[cloud_id], "
                + "file.[name], "
                + "file.[mimetype], "
                + "file.[mimetype_detail], "
                + "file.[thumbnail], "
                + "file.[thumbnail_uri], "
                + "file.[rawfile], "
                + "file.[rawfile_width], "
                + "file.[rawfile_height], "
                + "file.[rawfile_uri], "
                + "file.[linkuri], "
                + "file.[duration], "
                + "file.[artist], "
                + "file.[track_name], "
                + "file.[album], "
                + "file.[size], "
                + "file.[lastmodifytime], "
                + "file.[createtime], "
                + "file.[verify], "
                + "file.[sync_status], "
                + "file.[ext], "
                + "folder.[_id] "
                + "as folder_id, "
                + "folder.[cloud_id] "
                + "as folder_cloud_id, "
                + "folder.[cloud_type], "
                + "folder.[name] "
                + "as folder_name, "
                + "folder.[user_id], "
                + "folder.[path], "
                + "folder.[hasfile], "
                + "folder.[lastmodifytime] "
                + "as folder_lastmodifytime, "
                + "folder.[createtime] "
                + "as folder_createtime, "
                + "folder.[cover_cloud_id] "
                + "as folder_coverid "
                + "from folder "
                + "left join file on folder.[_id]"
                + "=file.[folderid]";

        // Each select string becomes a view only here; the select strings are never executed on
        // their own.
        String CREATE_TABLE_FILE_IMAGE = "CREATE VIEW if not exists view_files_image AS "
                + CREATE_IMAGE_TABLE;

        String CREATE_TABLE_FILE_VIDEO = "CREATE VIEW if not exists view_files_video AS "
                + CREATE_VIDEO_TABLE;

        String CREATE_TABLE_FILE_MUSIC = "CREATE VIEW if not exists view_files_music AS "
                + CREATE_MUSIC_TABLE;

        // tmp_file has the file columns plus two extra fields ext1 and ext2.
        String CREATE_TABLE_TMP_FILE = "CREATE TABLE if not exists tmp_file ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "cloud_id TEXT,"
                + "name TEXT,"
                + "mimetype INTEGER,"
                + "mimetype_detail TEXT,"
                + "url_expired_time INTEGER,"
                + "folderid INTEGER REFERENCES [Folder]([_id]),"
                + "thumbnail TEXT,"
                + "thumbnail_uri TEXT,"
                + "rawfile TEXT,"
                + "rawfile_width INTEGER,"
                + "rawfile_height INTEGER,"
                + "rawfile_uri TEXT,"
                + "linkuri TEXT,"
                + "duration INTEGER,"
                + "artist TEXT,"
                + "track_name TEXT,"
                + "album TEXT,"
                + "size INTEGER,"
                + "camera_make INTEGER,"
                + "camera_model INTEGER,"
                + "location_latitude INTEGER,"
                + "location_longitude INTEGER,"
                + "location_altitude INTEGER,"
                + "lastmodifytime INTEGER,"
                + "createtime INTEGER,"
                + "verify TEXT,"
                + "sync_status INTEGER,"
                + "ext TEXT,"
                + "ext1 TEXT,"
                + "ext2 TEXT"
                + ");";

        // Same columns as the folder table under another name, with no extra fields.
        String CREATE_TABLE_TMP_FOLDER = "CREATE TABLE if not exists tmp_folder ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "cloud_id TEXT,"
                + "cloud_type INTEGER,"
                + "name TEXT,"
                + "user_id TEXT,"
                + "path TEXT,"
                + "hasfile INTEGER,"
                + "upperid INTEGER,"
                + "lastmodifytime INTEGER,"
                + "createtime INTEGER,"
                + "cover_cloud_id TEXT,"
                + "ext TEXT"
                + ");";

        // Base tables are created before the views so each view's source tables already exist.
        // Every statement uses "if not exists", so a rerun on a partly built file skips what is
        // already there.
        db.execSQL(CREATE_FILE_TABLE);
        db.execSQL(CREATE_FOLDER_TABLE);
        db.execSQL(CREATE_VIEW_FILE_TABLE);
        db.execSQL(CREATE_TABLE_FILE_IMAGE);
        db.execSQL(CREATE_TABLE_FILE_VIDEO);
        db.execSQL(CREATE_TABLE_FILE_MUSIC);
        db.execSQL(CREATE_TABLE_TMP_FILE);
        db.execSQL(CREATE_TABLE_TMP_FOLDER);

        // ANALYZE gathers table and index statistics for SQLite's query planner. Raising
        // pendingReopen makes the overridden getWritableDatabase close and reopen the connection
        // on its next pass.
        if (runAnalyze) {
            db.execSQL("ANALYZE;");
            pendingReopen = true;
        }
        // Runs after every build, including the rebuilds from onUpgrade and onDowngrade. It asks
        // for a sync on the given authority with no account and an empty extras bundle.
        ContentResolver.requestSync(null, "com.teltario.service.cloudstorage.dataprovider.testcase", new Bundle());
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Views are dropped before the tables they read from, and "if exists" lets each drop pass
        // on a file missing some objects. onCreate then rebuilds the full schema empty, runs
        // ANALYZE again and requests a sync.
        Log.w("DataBaseHelper", "Downgrade database from version " + oldVersion + " to "
                + newVersion + ".");
        db.execSQL("DROP VIEW if exists view_file");
        db.execSQL("DROP VIEW if exists view_files_image");
        db.execSQL("DROP VIEW if exists view_files_video");
        db.execSQL("DROP VIEW if exists view_files_music");
        db.execSQL("DROP TABLE if exists file");
        db.execSQL("DROP TABLE if exists folder");
        db.execSQL("DROP TABLE if exists tmp_file");
        db.execSQL("DROP TABLE if exists tmp_folder");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same drop-and-rebuild as a downgrade, with no column migration. All file, folder and
        // temp rows are discarded whenever the stored version differs from 21.
        Log.w("DataBaseHelper", "Upgrade database from version " + oldVersion + " to "
                + newVersion + ".");
        db.execSQL("DROP VIEW if exists view_file");
        db.execSQL("DROP VIEW if exists view_files_image");
        db.execSQL("DROP VIEW if exists view_files_video");
        db.execSQL("DROP VIEW if exists view_files_music");
        db.execSQL("DROP TABLE if exists file");
        db.execSQL("DROP TABLE if exists folder");
        db.execSQL("DROP TABLE if exists tmp_file");
        db.execSQL("DROP TABLE if exists tmp_folder");
        onCreate(db);
    }
}
