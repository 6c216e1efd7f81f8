/*
 * Storage analyzer card of recently modified files: CalcRecentFilesSizeTask works out its size off
 * the main thread, and a click lists the recent category in StorageAnalyzerActivity.
 */
package com.teltario.filemanager.activity;

import android.os.AsyncTask;
import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.provider.FileQueryProvider;

/** The card of the files modified in the last days. */
public class AnalyzerRecentFilesFragment extends AnalyzerCardFragment {
    @Override
    int getTitleRes() {
        return R.string.category_recent;
    }

    @Override
    void calculateSize() {
        // THREAD_POOL_EXECUTOR runs the task in parallel rather than on AsyncTask's default serial
        // executor.
        new CalcRecentFilesSizeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        ((StorageAnalyzerActivity) getActivity()).showAllFiles(FileQueryProvider.CATEGORY_RECENT);
    }
}
