/*
 * Storage analyzer card of the recycle bins: each storage the application reports gives its bin
 * directory, and CalcRecycleBinSizeTask sizes them on the thread pool; a click opens
 * FileManagerActivity's recycle bin page with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.teltario.filemanager.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager;
import com.teltario.filemanager.utility.VFile;

/** The storage analyzer's card of what the recycle bins of the storages take; a click opens the bin. */
public class AnalyzerRecycleBinFragment extends AnalyzerCardFragment {
    @Override
    int getTitleRes() {
        return R.string.tools_recycle_bin;
    }

    @Override
    void calculateSize() {
        VFile[] storages = ((FileManagerApplication) getActivity().getApplication()).getStorageFiles();
        VFile[] bins = new VFile[storages.length];
        for (int i = 0; i < storages.length; i++) {
            bins[i] = RecycleBinManager.getDirectory(storages[i].getAbsolutePath());
        }
        // The cast spreads the bins over the varargs parameters, one per storage in storage order;
        // with zero storages the task starts with none.
        new CalcRecycleBinSizeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) bins);
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(getActivity(), FileManagerActivity.class)
                .putExtra(FileManagerActivity.EXTRA_PAGE, PageType.RECYCLE_BIN.name())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
