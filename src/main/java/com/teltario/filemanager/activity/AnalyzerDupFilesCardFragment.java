/*
 * Card for duplicate files. Each time the card resumes, CalcDupFilesSizeTask works out its size on
 * the AsyncTask thread pool. A click opens AnalyzerDupFilesActivity for a result with request code
 * 1.
 */
package com.teltario.filemanager.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.teltario.filemanager.R;

/** The card of the duplicate files: the space their extra copies take. */
public class AnalyzerDupFilesCardFragment extends AnalyzerCardFragment {
    @Override
    int getTitleRes() {
        return R.string.analyzer_dup_files;
    }

    @Override
    void calculateSize() {
        // The thread pool lets this run beside other cards' tasks instead of queueing on the
        // serial default executor.
        new CalcDupFilesSizeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public void onClick(View view) {
        getActivity().startActivityForResult(new Intent(getActivity(), AnalyzerDupFilesActivity.class), 1);
    }
}
