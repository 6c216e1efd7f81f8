/*
 * Computes the total size of duplicate files in the background and shows it, formatted, on the
 * duplicate-files card fragment. doInBackground passes its string arguments to a
 * DuplicateFileProvider, and onPostExecute hands the Long result to showSize.
 */
package com.teltario.filemanager.activity;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.filemanager.provider.DuplicateFileProvider;
import com.teltario.filemanager.utility.FileSizeFormatter;

public class CalcDupFilesSizeTask extends AsyncTask {
    final AnalyzerDupFilesCardFragment owner;

    public CalcDupFilesSizeTask(AnalyzerDupFilesCardFragment dupfiles) {
        super();
        owner = dupfiles;
    }

    public Long calculateDuplicateSize(String... target) {
        // Returns zero without querying when the fragment has no activity or is detached, since
        // the provider is built from the activity.
        if(owner.getActivity() == null) return Long.valueOf(0L);
        if(owner.isDetached()) return Long.valueOf(0L);
        DuplicateFileProvider dupFileProvider = new DuplicateFileProvider(owner.getActivity());
        return Long.valueOf(dupFileProvider.getDuplicateSize(target));
    }

    protected void showSize(Long size) {
        // Checks again on the UI thread because the fragment may have lost its activity or
        // detached while the task ran.
        if(owner.getActivity() == null) return;
        if(owner.isDetached()) return;
        owner.setSizeText(FileSizeFormatter.formatSize(owner.getActivity(), size.longValue(), 0x1));
        Log.i("AnalyzerLargeFiles", "AnalyzerLargeFilesFragment CalcLargeFilesSizesTask finished");
    }

    @Override
    public Object doInBackground(Object args[]) {
    String params[] = (String[])args;
    return calculateDuplicateSize(params);
    }

    @Override
    protected void onPostExecute(Object result) {
    Long size = (Long)result;
    showSize(size);
    }
}
