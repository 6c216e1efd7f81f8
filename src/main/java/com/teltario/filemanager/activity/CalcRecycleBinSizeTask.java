/*
 * Computes the combined size of recycle-bin entries in the background and shows it on the
 * recycle-bin fragment. doInBackground passes its VFile arguments to totalSize, which adds
 * fileSize for each entry, and fileSize walks directories recursively. onPostExecute passes the
 * Long to showSize.
 */
package com.teltario.filemanager.activity;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.VFile;

public class CalcRecycleBinSizeTask extends AsyncTask {
    final AnalyzerRecycleBinFragment owner;

    public CalcRecycleBinSizeTask(AnalyzerRecycleBinFragment recycleBinFragment) {
        super();
        owner = recycleBinFragment;
    }

    /**
     * Adds the lengths of all files under a directory, recursing into subdirectories, without
     * counting the directories' own lengths; a folder holding a 10-byte file and a subfolder with
     * a 5-byte file gives 15.
     */
    private long fileSize(VFile fileOrDirectory) {
    long totalSize = 0L;
    if(!fileOrDirectory.isDirectory()) return fileOrDirectory.length();
    VFile files[] = fileOrDirectory.listVFiles();
    // A null listing adds nothing to the total.
    if(files != null) {
        for(int i = 0; i < files.length; i++)
            if(files[i].isDirectory())
                totalSize += fileSize(files[i]);
            else
                totalSize += files[i].length();

    }
    return totalSize;
    }

    public Long totalSize(VFile... files) {
    long totalSize = 0L;
    if(owner.getActivity() == null) return Long.valueOf(0L);
    if(owner.isDetached()) return Long.valueOf(0L);
    // A null argument array, like an empty one, gives zero.
    if(files != null) {
        for(int i = 0; i < files.length; i++)
            totalSize += fileSize(files[i]);

    }
    return totalSize;
    }

    protected void showSize(Long size) {
    if(owner.getActivity() == null) return;
    if(owner.isDetached()) return;
    owner.setSizeText(FileSizeFormatter.formatSize(owner.getActivity(), size.longValue(), 0x1));
    Log.i("AnalyzerRecycleBin", "AnalyzerRecycleBin CalcRecycleBinSizesTask finished");
    }

    @Override
    public Object doInBackground(Object args[]) {
    VFile params[] = (VFile[])args;
    return totalSize(params);
    }

    @Override
    protected void onPostExecute(Object result) {
    Long size = (Long)result;
    showSize(size);
    }
}
