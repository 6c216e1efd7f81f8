/*
 * Runnable that empties the cache table on the executor thread. initCacheDir queues it after
 * creating a missing cache folder, so rows that named copies in the lost folder are dropped.
 */
package com.teltario.service.cloudstorage.dumgr;

import static com.teltario.service.cloudstorage.dumgr.DownloadUploadCache.DownloadAndUpload_TAG;

import android.util.Log;

/**
 * To delete all information in DB  
 */ 
public class DeleteCacheDbTask implements Runnable{
    
    final DownloadUploadCache manager; 

    public DeleteCacheDbTask(DownloadUploadCache manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Log.d(DownloadAndUpload_TAG, "DeleteCacheDB run");
        // A null where clause with null arguments deletes every row.
        manager.database.delete2("download_and_upload_cache_table", null, null);
    }
}
