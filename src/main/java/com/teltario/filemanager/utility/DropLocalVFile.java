/*
 * Wraps an item dropped from another app as a local file backed by a content Uri instead of a
 * path, so it can go where local files are expected. fromClipData turns each clip item that
 * carries a Uri into an instance. openStream, getName and length then read through the content
 * resolver, and the name and size are queried from the provider's openable columns on every call.
 */
package com.teltario.filemanager.utility;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.view.ContentInfoCompat;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DropLocalVFile extends LocalVFile {

    @NonNull
    private transient final Context mContext;
    @NonNull
    private transient final Uri mUri;

    /**
     * Creates a new instance.
     *
     * @param context the context to use.
     * @param uri     the uri where the dropped data can be read or accessed.
     */
    private DropLocalVFile(@NonNull Context context, @NonNull Uri uri) {
        // No path is passed; every accessor overridden here reads from mUri instead.
        super("");

        // Holding the application context keeps a short-lived context such as an activity from
        // being retained by the file object.
        if (context instanceof Application) {
            mContext = context;
        } else {
            mContext = context.getApplicationContext();
        }
        mUri = uri;
    }

    public static List fromClipData(@NonNull Context context,
                                    @NonNull ContentInfoCompat content) {
        final List out = new ArrayList<>();
        final ClipData clip = content.getClip();
        // Items without a Uri, such as plain text, are skipped, so the result can be empty even
        // when the clip has items.
        for (int i = 0; i < clip.getItemCount(); i++) {
            if (clip.getItemAt(i).getUri() != null) {
                out.add(new DropLocalVFile(context, content.getClip().getItemAt(i).getUri()));
            }
        }
        return out;
    }

    /**
     * Returns null when the provider cannot open the Uri, so callers must check before reading;
     * the caller owns and closes the stream.
     */
    public BufferedInputStream openStream() {
        try {
            return new BufferedInputStream(mContext.getContentResolver().openInputStream(mUri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean canRead() {
        return true;
    }
    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public String getName() {
        // Falls back to "unknown" when the provider returns no cursor, no row, or no display-name
        // column; the cursor is closed by try-with-resources.
        try (Cursor cursor = mContext.getContentResolver().query(mUri, null, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return "unknown";
            }
            if (cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) < 0) {
                Log.w("DropLocalVFile", "cannot get " + OpenableColumns.DISPLAY_NAME +
                        " from " + mUri);
                return "unknown";
            }
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
    }

    @Override
    public long length() {
        // When the size cannot be read from the provider, the parent's length for the empty path
        // is returned instead.
        try (Cursor cursor = mContext.getContentResolver().query(mUri, null, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return super.length();
            }
            int col = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (col < 0) {
                Log.w("DropLocalVFile", "cannot get " + OpenableColumns.SIZE +
                        " from " + mUri);
                return super.length();
            }
            return cursor.getLong(col);
        }
    }
}
