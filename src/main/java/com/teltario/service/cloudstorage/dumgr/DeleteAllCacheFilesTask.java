package com.teltario.service.cloudstorage.dumgr;

import static com.teltario.service.cloudstorage.dumgr.DownloadUploadCache.DownloadAndUpload_TAG;

import android.util.Log;

/**
 * This class is used to delete all files in the cache folder
 */ 
public class DeleteAllCacheFilesTask implements Runnable{
    
    final DownloadUploadCache manager;

    public DeleteAllCacheFilesTask(DownloadUploadCache manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Log.d(DownloadAndUpload_TAG, "DeleteAllFileInCacheDB run");
        // Also removes cacheDir itself; the next small-file save recreates it and clears the
        // table.
        manager.deleteRecursively(manager.cacheDir);
    }
}
