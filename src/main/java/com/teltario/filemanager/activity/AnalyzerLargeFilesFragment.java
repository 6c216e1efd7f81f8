/*
 * Card for large files. Each time the card resumes, CalcLargeFilesSizeTask works out its size on
 * the AsyncTask thread pool. A click asks the host activity to list the large-file category.
 */
package com.teltario.filemanager.activity;

import android.os.AsyncTask;
import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.provider.FileQueryProvider;

/** The card of the files of at least 100 MB. */
public class AnalyzerLargeFilesFragment extends AnalyzerCardFragment {
    @Override
    int getTitleRes() {
        return R.string.category_large_file;
    }

    @Override
    void calculateSize() {
        new CalcLargeFilesSizeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The cast requires the host to be StorageAnalyzerActivity; any other host throws a
     * ClassCastException on click.
     */
    @Override
    public void onClick(View view) {
        ((StorageAnalyzerActivity) getActivity()).showAllFiles(FileQueryProvider.CATEGORY_LARGE_FILE);
    }
}
