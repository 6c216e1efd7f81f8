package com.teltario.filemanager.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.filemanager.activity.FileManagerApplication;

/**
 * The rows of MediaStore's Files table that stand for paths on external storage, kept in step with
 * the file operations for the other apps.
 */
public class MediaStoreHelper {
    static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    /** Removes the row of path and, for a folder, the rows of the files under it; returns their count. */
    public static int deleteEntry(ContentResolver resolver, String path) {
        Cursor cursor = resolver.query(FILES_URI, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=? OR " + MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'",
                new String[]{path, path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%"}, null);
        if (cursor == null) return 0;
        int deleted = 0;
        try {
            while (cursor.moveToNext()) {
                deleted += resolver.delete(ContentUris.withAppendedId(FILES_URI, cursor.getLong(0)), null, null);
            }
        } finally {
            cursor.close();
        }
        return deleted;
    }

    /**
     * Has the media scanner add the row of a copy of src, made at dst under name, when src has a
     * row; the copy keeps the source's MIME type. The scanner is MediaStore's own way in for a file
     * that already stands at a path.
     */
    public static void insertCopiedEntry(ContentResolver resolver, String src, String name, String dst) {
        Cursor cursor = resolver.query(FILES_URI, new String[]{MediaStore.MediaColumns.MIME_TYPE},
                MediaStore.MediaColumns.DATA + "=?", new String[]{src}, null);
        if (cursor == null) return;
        try {
            if (cursor.moveToFirst()) {
                MediaScannerConnection.scanFile(FileManagerApplication.getAppContext(), new String[]{dst},
                        new String[]{cursor.getString(0)}, null);
            }
        } finally {
            cursor.close();
        }
    }
}
