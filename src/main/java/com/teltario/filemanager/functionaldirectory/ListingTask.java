/*
 * Lists entries for several files through a DirectoryProvider on a background thread and hands the
 * merged list to a ListingCallback. onLoadStart fires before the work starts. onItemsLoaded fires
 * afterwards only if the task was not cancelled, and cancelling drops the callback so that neither
 * hook runs later. The optional argument is passed unchanged to every listEntries call.
 */
package com.teltario.filemanager.functionaldirectory;

import android.os.AsyncTask;

import com.teltario.filemanager.utility.VFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A Task listing the entries of the given files through a {@link DirectoryProvider}
 */
public class ListingTask<T> extends AsyncTask<VFile, Integer, List<T>> {

    private ListingCallback callback;
    private DirectoryProvider source;
    private final T argument;

    public ListingTask(final DirectoryProvider<T> source, final ListingCallback<T> callback) {
        this(source, null, callback);
    }

    public ListingTask(final DirectoryProvider<T> source, final T argument,
            final ListingCallback<T> callback) {
        this.callback = callback;
        this.source = source;
        this.argument = argument;
    }

    @Override
    protected List<T> doInBackground(final VFile... data) {
        final List<T> items = new ArrayList<T>();
        if (data != null) {
            for (final VFile file : data) {
                // Cancellation is checked before each file, so a partial list can be returned;
                // null data or null files add nothing.
                if (isCancelled()) {
                    return items;
                }
                if (file != null) {
                    items.addAll(source.listEntries(file, argument));
                }
            }
        }
        return items;
    }

    @Override
    protected void onPostExecute(final List<T> files) {
        if (callback != null && !isCancelled()) {
            callback.onItemsLoaded(files);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback = null;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onLoadStart();
        }
    }
}
