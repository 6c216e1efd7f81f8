/*
 * Sums the sizes of recently used files in the background and shows the formatted total on the
 * recent-files fragment. calculateSize ignores its arguments, asks FileQueryProvider for the
 * recent list and adds each file's length; onPostExecute hands the Long to showSize.
 */
package com.teltario.filemanager.activity;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.List;

public class CalcRecentFilesSizeTask extends AsyncTask {
    final AnalyzerRecentFilesFragment owner;

    public CalcRecentFilesSizeTask(AnalyzerRecentFilesFragment recentFilesfragment) {
        super();
        owner = recentFilesfragment;
    }

    public Long calculateSize(Object... arg1ToIgnore) {
    long totalSize = 0L;
    // Returns zero without querying when the fragment has no activity or is detached.
    if(owner.getActivity() == null) return Long.valueOf(0L);
    if(owner.isDetached()) return Long.valueOf(0L);
    List recentFilesList = FileQueryProvider.listRecentFiles(owner.getActivity(), false);
    for(int i = 0; i < recentFilesList.size(); i++) {
    LocalVFile recentFile = (LocalVFile)recentFilesList.get(i);
    totalSize += recentFile.length();
    }

    // The list is cleared once summed, and only the total is kept.
    recentFilesList.clear();
    return totalSize;
    }

    protected void showSize(Long size) {
    if(owner.getActivity() == null) return;
    // Guards again on the UI thread because the fragment may have detached while the task ran.
    if(owner.isDetached()) return;
    owner.setSizeText(FileSizeFormatter.formatSize(owner.getActivity(), size.longValue(), 0x1));
    Log.i("AnalyzerRecentFiles", "AnalyzerRecentFilesFragment CalcRecentFilesSizesTask finished");
    }

    @Override
    public Object doInBackground(Object params[]) {
    return calculateSize(params);
    }

    @Override
    protected void onPostExecute(Object result) {
    Long size = (Long)result;
    showSize(size);
    }
}
