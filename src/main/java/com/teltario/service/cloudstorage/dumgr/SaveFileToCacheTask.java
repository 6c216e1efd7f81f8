/*
 * Records a finished transfer in the cache, running on the cache's executor thread. The size is
 * scaled to thousands of bytes and checked against getAvailSpace. Large files are only recorded,
 * with their path and a SHA-512 digest. Small files get a table row first and are then copied into
 * cacheDir under the task id. An existing row for the same source URL is updated rather than
 * duplicated, and a missing file ends the task with nothing written.
 */
package com.teltario.service.cloudstorage.dumgr;

import static com.teltario.service.cloudstorage.dumgr.DownloadUploadCache.DownloadAndUpload_TAG;
import static com.teltario.service.cloudstorage.dumgr.DownloadUploadCache.MAX_CACHE_FILE_SIZE;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.File;

/**
 * To save the cached files to database
 */
public class SaveFileToCacheTask implements Runnable{
    
    /**
     * For large files, getCacheFilePath later returns this path itself rather than a copy.
     */
    private String destPath;     //downloaded file path
    private String srcUrl;       //src url
    private long fileSize;       //downloaded file Size
    private String lastModifyDate; //modified date
    private int storageType;
    private String fileName;     //file Name
    /**
     * Names the copy inside cacheDir, so two tasks with the same id share one cached file.
     */
    private String taskId;
    
    final DownloadUploadCache manager;

    public SaveFileToCacheTask(DownloadUploadCache manager, String local_path, String id, String source_url,
                          long filesize, String date_modified,
                          int type, String name) {
        this.manager    = manager;
        this.destPath = local_path;
        this.srcUrl = source_url;
        this.fileSize = filesize;
        this.lastModifyDate = date_modified;
        this.storageType = type;
        this.fileName = name;
        this.taskId = id;
    }

    @Override
    public void run() {
        Log.d(DownloadAndUpload_TAG, "destPath:" + destPath + " file_size:" + fileSize);
        Log.d(DownloadAndUpload_TAG, "url_src:" + srcUrl + " last_modify_date:" + lastModifyDate);
        Log.d(DownloadAndUpload_TAG, "storageType:" + storageType + " fileName:" + fileName + " taskId:" + taskId);
        
        // Converts bytes to thousands of bytes, the unit of file_size and of both limits. Example:
        // 5,000,000 bytes gives 5000, which is under 20480, so the file is copied; 30,000,000
        // gives 30000, and that file is only recorded.
        long iFileSize = (fileSize ) / 1000;

        //if file size > totalFreeSize
        if (iFileSize > manager.getAvailSpace()) {
            return;
        }


        File file = new File(destPath);          
        if (file.exists()) {            
            try {
                // In this branch the row stores dest_path and file_md5 but no file_path. Nothing
                // is written if the digest cannot be computed.
                if(iFileSize > MAX_CACHE_FILE_SIZE)
                {
                    String fileMD5 = manager.getFileMD5(destPath);
                    Log.d(DownloadAndUpload_TAG, "fileMD5:" + fileMD5);
                    if(fileMD5 != null)
                    {
                        boolean isFound = false;
                        Cursor cur = manager.database.query2("download_and_upload_cache_table", 
                                                      DbColumns.downloadCacheColumns, 
                                                      "(url_src = ?)", 
                                                      new String[]{srcUrl}, 
                                                      null,
                                                      null, 
                                                      null);
                        // Only whether a row exists matters: a row for srcUrl means update, and
                        // none means insert.
                        if (cur != null) {
                            if(cur.moveToNext())
                            {
                                isFound = true;
                            }
                            
                            if (cur != null) {
                                cur.close();
                            }
                        }
                        
                        ContentValues values = new ContentValues();
                        values.put("url_src", srcUrl);
                        values.put("file_size", iFileSize);
                        values.put("last_modify_date", lastModifyDate);
                        values.put("storage_type", storageType);
                        values.put("file_name", fileName);
                        values.put("dest_path", destPath);
                        values.put("file_md5", fileMD5);

                        Log.d(DownloadAndUpload_TAG, "saveFileToCache isFound:" + isFound);
                        if(isFound)
                        {
                            Log.d(DownloadAndUpload_TAG, "saveFileToCache update md5");
                            long ret = manager.database.update2("download_and_upload_cache_table", values, "(url_src = ?)", new String[] { srcUrl });
                            // A return of 0 from update2 means no row matched; the failure is only
                            // logged.
                            if (ret == 0) {
                                Log.e(DownloadAndUpload_TAG, "update md5 db fail");
                            }
                        }   
                        else
                        {
                            Log.d(DownloadAndUpload_TAG, "saveFileToCache insert md5");
    
                            long ret = manager.database.insert2("download_and_upload_cache_table", values);
                            if (ret < 0) {
                                Log.e(DownloadAndUpload_TAG, "insert md5 db fail");
                            }
                        }
                    }
                }
                else
                {
                    Log.d(DownloadAndUpload_TAG, "begin to saveFileToCache");
        
                    // The folder must exist before copying. A null cacheDir goes through
                    // initCacheDir. A missing folder is recreated and the table wiped at once,
                    // since its rows named lost copies. An existing folder is first trimmed by
                    // clearOldFiles.
                    if(manager.cacheDir == null)
                        manager.initCacheDir();
                    else if(!manager.cacheDir.exists())
                    {                   
                        if(!manager.cacheDir.mkdirs())
                        {
                            Log.e(DownloadAndUpload_TAG, "cacheDir is not created, return");
                            return;                
                        }
                        else
                        {
                            Log.d(DownloadAndUpload_TAG, "cacheDir is created, clear cache db");
                            manager.database.delete2("download_and_upload_cache_table", null, null);
                        }
                    }
                    else
                        manager.clearOldFiles();
                    
                    boolean isFound = false;
                    String oldPath = null;
                    Cursor cur = manager.database.query2("download_and_upload_cache_table", 
                                                  DbColumns.downloadCacheColumns, 
                                                  "(url_src = ?)", 
                                                  new String[]{srcUrl}, 
                                                  null,
                                                  null, 
                                                  null);
                    if (cur != null) {
                        while(cur.moveToNext())
                        {                                                   
                            isFound = true;
                            // Reads column 7 of the first row for srcUrl; a null value sends the
                            // save down the insert path even when a row exists.
                            oldPath = cur.getString(7);
    
                            break;
                        }
                        
                        if (cur != null) {
                            cur.close();
                        }
                    }

                    // The copy target is named by taskId, not by the URL.
                    String dest = manager.cacheDir.getAbsolutePath() + File.separator + taskId; 
    
                    ContentValues values = new ContentValues();
                    values.put("url_src", srcUrl);
                    values.put("file_path", dest);
                    values.put("file_size", iFileSize);
                    values.put("last_modify_date", lastModifyDate);
                    values.put("storage_type", storageType);
                    values.put("file_name", fileName);
    
                    Log.d(DownloadAndUpload_TAG, "saveFileToCache last_modify_date: " + lastModifyDate + "    cachePath:" + dest + "    url_src:" + srcUrl);

                    // Example: with no row for srcUrl, a new row is inserted. A row with a
                    // non-null column 7 is updated in place with the new copy path, size and date.
                    if(oldPath == null || isFound == false)
                    {
                        Log.d(DownloadAndUpload_TAG, "saveFileToCache insert");
    
                        long ret = manager.database.insert2("download_and_upload_cache_table", values);
                        if (ret < 0) {
                            Log.e(DownloadAndUpload_TAG, "insert db fail");
                            // A failed write returns before copying, so no file is placed without
                            // a row.
                            return;
                        }
                    }
                    else
                    {
                        Log.d(DownloadAndUpload_TAG, "saveFileToCache update");

                        long ret = manager.database.update2("download_and_upload_cache_table", values, "(url_src = ?)", new String[] { srcUrl });
                        if (ret == 0) {
                            Log.e(DownloadAndUpload_TAG, "update db fail");
                            return;
                        }
                    }
                    
                    // Runs after the row is written. copyFileToCache swallows copy errors, so the
                    // row stays either way.
                    manager.copyFileToCache(file, dest);
                }
            } 
            catch(Exception ex)
            {
                Log.e(DownloadAndUpload_TAG, "Exception:" + ex.toString());
            }
        }
    }
}
