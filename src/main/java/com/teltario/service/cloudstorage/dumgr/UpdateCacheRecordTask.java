/*
 * Carries out the follow-up that getCacheFilePath decided for every row of one source URL. With
 * update true, it stores the new request_counter, which clearOldFiles sorts on, so the most
 * requested entries are evicted last. With update false, it deletes the rows.
 */
package com.teltario.service.cloudstorage.dumgr;

import static com.teltario.service.cloudstorage.dumgr.DownloadUploadCache.DownloadAndUpload_TAG;

import android.content.ContentValues;
import android.util.Log;

/**
 * This class is to update the cached files of the task in database
 */ 
public class UpdateCacheRecordTask implements Runnable{
    
    private String srcUrl;
    private int requestCounter;
    private boolean update;
    
    final DownloadUploadCache manager;

    public UpdateCacheRecordTask(DownloadUploadCache manager, String src_url, int iRequestCounter, boolean isUpdate) {
        this.manager = manager;
        this.srcUrl = src_url;
        this.requestCounter = iRequestCounter;
        this.update = isUpdate;
    }

    @Override
    public void run() {
        String[] selectionArgs = new String[] { srcUrl };

        if(update)
        {
            ContentValues values = new ContentValues();
            // The caller has already added one to the old counter; this value replaces the stored
            // one instead of adding to it.
            values.put("request_counter", requestCounter);
            long ret = manager.database.update2("download_and_upload_cache_table", values, "(url_src = ?)", selectionArgs);
            // A return of 0 means no row matched srcUrl; this is only logged.
            if(ret == 0){
                Log.e(DownloadAndUpload_TAG, "GetCacheFilePathTask update db iRequestCounter:" + requestCounter);
            }
        }
        else
        {
            manager.database.delete2("download_and_upload_cache_table", "(url_src = ?)", selectionArgs);
        }
    }
}
