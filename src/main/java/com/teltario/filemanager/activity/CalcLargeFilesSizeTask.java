/*
 * Sums the sizes of large files in the background and shows the total on the large-files fragment.
 * doInBackground ignores its arguments and calls calculateSize, which lists files above the
 * threshold through FileQueryProvider; onPostExecute passes the Long total to showSize for
 * formatting.
 */
package com.teltario.filemanager.activity;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.LocalVFile;

import java.util.ArrayList;

public class CalcLargeFilesSizeTask extends AsyncTask {
    final AnalyzerLargeFilesFragment owner;

    public CalcLargeFilesSizeTask(AnalyzerLargeFilesFragment largeFilesfragment) {
        super();
        owner = largeFilesfragment;
    }

    public Long calculateSize(Object... arg1ToIgnore) {
    long totalSize = 0L;
    // With no activity or a detached fragment, the total is reported as zero instead of querying.
    if(owner.getActivity() == null) return Long.valueOf(0L);
    if(owner.isDetached()) return Long.valueOf(0L);
    // size threshold for large files: 100 MB
    ArrayList largeFilesArray = FileQueryProvider.listLargeFiles(owner.getActivity(), 100L * 1024L * 1024L, false, false);
    // Each entry is cast to LocalVFile, so the list must hold only that type; an empty list yields
    // zero.
    for(int i = 0; i < largeFilesArray.size(); i++) 
    totalSize += ((LocalVFile)largeFilesArray.get(i)).length();

    largeFilesArray.clear();
    return totalSize;
    }

    protected void showSize(Long size) {
    if(owner.getActivity() == null) return;
    if(owner.isDetached()) return;
    // The guards above skip this update if the fragment detached while the task ran.
    owner.setSizeText(FileSizeFormatter.formatSize(owner.getActivity(), size.longValue(), 0x1));
    Log.i("AnalyzerLargeFiles", "AnalyzerLargeFilesFragment CalcLargeFilesSizesTask finished");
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
