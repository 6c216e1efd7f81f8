package com.teltario.filemanager.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.teltario.filemanager.adapter.CompletionCallback;
import com.teltario.filemanager.provider.MediaStoreHelper;

/**
 * Brings the media index up to date after a delete: each of the files that is gone, and all that
 * a gone folder held, leaves MediaStore, so the lists read from it (categories, duplicates) no
 * longer show them. A file still there (a failed delete) keeps its entry. When done, callback
 * (may be null) is told, on the main thread.
 */
public class DeleteFilesTask extends AsyncTask<VFile, Void, Void> {
    private final ContentResolver resolver;
    private final VFile[] files;
    private final CompletionCallback callback;

    /** mode: both callers pass 1 (deleted files). */
    public DeleteFilesTask(Context context, VFile[] files, CompletionCallback callback, int mode) {
        this.resolver = context.getContentResolver();
        this.files = files;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(VFile... params) {
        if (files == null) {
            return null;
        }
        for (VFile file : files) {
            if (file == null || file.exists()) {
                continue;
            }
            MediaStoreHelper.deleteEntry(resolver, file.getAbsolutePath());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (callback != null) {
            callback.onCompleted();
        }
    }
}
