/*
 * Keeps cache records keyed by source URL in a DbProvider table, with a folder under the app's
 * cache directory. Files up to MAX_CACHE_FILE_SIZE (sizes are kept in thousands of bytes) are
 * copied into that folder. Larger files stay where they are and are recorded with their path and a
 * SHA-512 hex digest. getCacheFilePath reads on the caller's thread, while saves, counter updates,
 * record removals and wipes are queued as Runnable tasks on one single-thread executor, so they
 * run one at a time in submission order. init must run first, because it sets the context,
 * database and executor that the other methods dereference.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * To cache the remote file which is a downloading process and the uploading to a remote cloud service
 */
public class DownloadUploadCache {
    static final String DownloadAndUpload_TAG = "DownloadAndUploadCache";
    private static final String TEMP_DOWNLOAD_DIR = "DownloadAndUploadCache";
    /**
     * Limit in thousands of bytes, the same unit as file_size, which SaveFileToCacheTask stores as
     * bytes/1000; 20480 is about 20 MB. Entries at or below it are copied into cacheDir, and
     * larger ones are not.
     */
    static final long MAX_CACHE_FILE_SIZE = 20480L;
    /**
     * Compared with the result of getFolderSize2 in clearOldFiles. Once the folder reaches 102400
     * (about 102 MB), eviction trims it back toward 51200.
     */
    private static final long MAX_USABLE_CACHE_SIZE = 102400L;

    /**
     * Created eagerly when the class loads; getInstance returns this one object, which still needs
     * init before use.
     */
    private static final DownloadUploadCache instance = new DownloadUploadCache();

    private Context context;

    /**
     * Package-private so the task classes can query and write through it; it is null until init
     * runs.
     */
    DbProvider database = null;
    /**
     * A single-thread executor, so queued tasks do not overlap and they run in the order they were
     * submitted.
     */
    private ExecutorService executor;

    /**
     * Set by initCacheDir. deleteRecursively can remove the folder itself, and SaveFileToCacheTask
     * then recreates it.
     */
    File cacheDir;

    private DownloadUploadCache() {
    }
    
    /**
     * Looks up the rows for src_url. The returned CacheData gets a cachePath only when a row of
     * the same storageType still has its file on disk and its stored date equals last_modifDate.
     * It returns null only for a null src_url; any other miss, including an exception, yields a
     * CacheData that may be empty.
     */
    public CacheData getCacheFilePath(String src_url, String last_modifDate, int storageType){

        Log.d(DownloadAndUpload_TAG, "getCacheFilePath src_url:" + src_url + " last_modifDate:" + last_modifDate + " storageType:" + storageType);
        
        if (src_url == null) {
            return null;
        }
        CacheData cacheData = new CacheData();

        try {
            Cursor cursor = database.query2("download_and_upload_cache_table",
                    DbColumns.downloadCacheColumns,
                    "(url_src = ?)",
                    new String[]{src_url},
                    null,//String groupBy,
                    null,//String having,
                    null);//String orderBy
            // Only the first row whose type equals storageType is acted on, because each branch
            // either returns or reaches the break below.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String outputFileName = cursor.getString(2);
                    long fileSize = cursor.getLong(3);
                    int iRequestCounter = cursor.getInt(4);
                    String last_modify_date = cursor.getString(5);
                    int type = cursor.getInt(6);
                    String destPath = cursor.getString(10);
                    String fileMD5 = cursor.getString(11);
                    
                    Log.d(DownloadAndUpload_TAG, "getCacheFilePath fileSize:" + fileSize + " iRequestCounter:" + iRequestCounter + " type:" + type);
                    Log.d(DownloadAndUpload_TAG, "getCacheFilePath last_modify_date:" + last_modify_date + " destPath:" + destPath + " fileMD5:" + fileMD5);

                    if (type == storageType) {

                        // Large entries point at the original file in column 10 and carry its
                        // digest in column 11; small entries point at the copy in cacheDir, in
                        // column 2.
                        if(fileSize > MAX_CACHE_FILE_SIZE)
                        {
                            File srcfile = new File(destPath);
                            if (!srcfile.exists()) {
                                Log.d(DownloadAndUpload_TAG, "getCacheFilePath over MAM_CACHE_FILE_SIZE, !srcfile.exists()");

                                // The file is gone, so removal of the record is queued (isUpdate
                                // false) and the caller gets an empty result.
                                executor.execute(new UpdateCacheRecordTask(DownloadUploadCache.this, src_url, (iRequestCounter + 1), false));
                                cursor.close();
                                return cacheData;
                            } else if (last_modifDate != null && last_modifDate.length() != 0
                                    && last_modifDate.equals(last_modify_date)) {

                                // The dates must match exactly, so a null or empty last_modifDate
                                // always takes the else branch and misses. Example: when both
                                // dates are equal, the path is returned and request_counter goes
                                // from n to n+1 in the background.
                                cacheData.cachePath = destPath;
                                cacheData.cacheMd5  = fileMD5;

                                Log.d(DownloadAndUpload_TAG, "getCacheFilePath over MAM_CACHE_FILE_SIZE, begin to UpdateCacheDBTask");
                                executor.execute(new UpdateCacheRecordTask(DownloadUploadCache.this, src_url, (iRequestCounter + 1), true));
                            } else {
                                // A date mismatch leaves the record in place and returns an empty
                                // result.
                                cursor.close();
                                return cacheData;
                            }

                        }
                        else
                        {
                            Log.d(DownloadAndUpload_TAG, "cachePath:" + outputFileName);

                            File srcfile = new File(outputFileName);
                            if (!srcfile.exists()) {
                                Log.d(DownloadAndUpload_TAG, "getCacheFilePath !srcfile.exists()");

                                executor.execute(new UpdateCacheRecordTask(DownloadUploadCache.this, src_url, (iRequestCounter + 1), false));
                                cursor.close();
                                return cacheData;
                            } else if (last_modifDate != null && last_modifDate.length() != 0
                                    && last_modifDate.equals(last_modify_date)) {

                                // Small entries carry no digest, so cacheMd5 stays unset.
                                cacheData.cachePath = outputFileName;

                                Log.d(DownloadAndUpload_TAG, "getCacheFilePath begin to UpdateCacheDBTask");
                                executor.execute(new UpdateCacheRecordTask(DownloadUploadCache.this, src_url, (iRequestCounter + 1), true));
                            } else {
                                cursor.close();
                                return cacheData;
                            }
                        }
                        
                        // Stops after the first matching row, so the counter is raised only once.
                        break;
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            Log.d(DownloadAndUpload_TAG, "getCacheFilePath return to cloud cachePath:" + cacheData.cachePath);
        } catch (Exception e) {
            Log.e(DownloadAndUpload_TAG, "Exception:" + e.toString());
        }

        return cacheData; 
    }

    /**
     * Builds <app cache dir>/DownloadAndUploadCache. If the folder did not exist, it is created
     * and a full table wipe is queued, because any remaining rows would name copies in a folder
     * that is gone. Needs both context and executor from init.
     */
    void initCacheDir() {   	
        String dir_cache = context.getCacheDir().getAbsolutePath() + File.separator + TEMP_DOWNLOAD_DIR;                

        cacheDir = new File(dir_cache);
        if (cacheDir != null && !cacheDir.exists()) {
            cacheDir.mkdirs();
            executor.execute(new DeleteCacheDbTask(DownloadUploadCache.this));
        }
    }    

    /**
     * Replaces cachePath with a byte copy of srcfile, read in 2048-byte chunks. Errors are printed
     * and swallowed, so the caller cannot tell a failed or partial copy from a complete one. Both
     * streams are closed in finally.
     */
    void copyFileToCache(File srcfile, String cachePath)
    {
        FileOutputStream output = null;
        FileInputStream input = null;
        Log.d(DownloadAndUpload_TAG, "saveCache srcfile: " + srcfile+  " cachePath:" + cachePath);
        try {
            File destFile = new File(cachePath);        
            if(destFile.exists())
                destFile.delete();
            
            input = new FileInputStream(srcfile);
            output = new FileOutputStream(cachePath);

            byte[] buf = new byte[2048];
            int len = 0;

            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            output.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (Exception ex) {
                }

            if (output != null)
                try {
                    output.close();
                } catch (Exception ex) {
                }
        }
    }

    /**
     * Despite its name, returns the uppercase hex SHA-512 digest of the file, which is 128
     * characters long. Returns null if the file cannot be read or if any other exception occurs.
     */
    String getFileMD5(String inputFile) {
        String md5 = null;

        Log.d(DownloadAndUpload_TAG, "getFileMD5 inputFile:" + inputFile);

        DigestInputStream in = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-512");
            in = new DigestInputStream(
                    new FileInputStream(new File(inputFile)), digester);
            byte[] buffer = new byte[256*1024];

            // DigestInputStream feeds every byte it reads into the digester, so reading the stream
            // to the end is all that is needed; read returns -1 there, which ends the loop.
            while (in.read(buffer) > 0) {
            }

            md5 = toHexString(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException ex1) {
            Log.e(DownloadAndUpload_TAG, ex1.toString());
        } catch (IOException ex2) {
            Log.e(DownloadAndUpload_TAG, ex2.toString());
        } catch (Exception ex) {
            Log.e(DownloadAndUpload_TAG, ex.toString());
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception ex) {
                }
        }
        return md5;
    }

    /**
     * SaveFileToCacheTask calls this before adding a small file. When the folder size in thousands
     * of bytes reaches 102400, rows are taken in ascending request_counter order, least requested
     * first. This continues until their summed file_size exceeds cacheSize - 51200. Those rows are
     * deleted from the table, and the small ones also lose their copies.
     */
    void clearOldFiles() {
        long cacheSize = 0;
        try {
            cacheSize = getFolderSize2(cacheDir);
        } catch (Exception ex) {
            Log.e(DownloadAndUpload_TAG, "getFolderSize(cacheDir) exception");
            return;
        }

        Log.d(DownloadAndUpload_TAG, "startClearOldFile cacheSize:" + cacheSize + " MAX_USABLE_CACHE_SIZE:" + MAX_USABLE_CACHE_SIZE);

        if (cacheSize >= MAX_USABLE_CACHE_SIZE) {
            Log.d(DownloadAndUpload_TAG, "startClearOldFile 1");

            // free enough so that about 51200 of the cache remain
            long bytesToFree = cacheSize - 51200;

            // Example: a cacheSize of 110000 gives bytesToFree 58800. With rows of 20000 each, the
            // total reaches 60000 after the third row, which exceeds 58800, so three rows go.
            long totalFreeSize = 0;
            Cursor cur = null;
            ArrayList<String> list = new ArrayList<>();
            try {
                cur = database.query2("download_and_upload_cache_table",
                        DbColumns.downloadCacheColumns,
                        null,
                        null,
                        null,// String groupBy
                        null,// String having
                        "request_counter asc");
                if (cur != null) {
                    while (cur.moveToNext()) {
                        // file_size is read as a string for parseLong below. A non-numeric value
                        // throws, and the outer catch ends eviction before any row is deleted.
                        String fileSize = cur.getString(3);
                        String url_src = cur.getString(1);

                        // Large entries were never copied into cacheDir, so only small copies are removed.
                        if (cur.getLong(3) <= MAX_CACHE_FILE_SIZE) {
                            File destFile = new File(cur.getString(2));
                            destFile.delete();
                        }

                        // Large entries still add their recorded size to the total, even though no
                        // file is deleted for them.
                        list.add(url_src);
                        Log.d(DownloadAndUpload_TAG, "startClearOldFile need to delete url_src:" + url_src + " file_size:" + fileSize);

                        totalFreeSize += Long.parseLong(fileSize);
                        if (totalFreeSize > bytesToFree) {
                            break;
                        }
                    }

                    if (cur != null) {
                        cur.close();
                    }
                }

                int listSize = list.size();
                if(listSize == 0)
                    return;
                
                // The joined string only feeds the log line; rows are removed one URL at a time
                // below.
                String temp = "";

                if (listSize == 1) {
                    temp = list.get(0);
                } else {
                    for (int i = 0; i < listSize - 1; ++i) {
                        temp += (list.get(i) + ",");
                    }

                    temp += list.get(listSize - 1);
                }

                Log.d(DownloadAndUpload_TAG, "startClearOldFile need to delete listSize:" + listSize + " temp:" + temp);
                for (String url : list) {
                    database.delete2("download_and_upload_cache_table", "(url_src = ?)", new String[]{url});
                }
            } catch (Exception ex) {
                Log.e(DownloadAndUpload_TAG, "Exception:" + ex.toString());
            }
        }
    }

    /**
     * Free space in thousands of bytes. On mounted external storage it is the block size times
     * available blocks/1000; otherwise it is available RAM/1000. Example: 4096-byte blocks with
     * 250000 free gives 4096 × 250 = 1024000. Any exception yields 0, which makes
     * SaveFileToCacheTask skip every file of 1000 bytes or more.
     */
    long getAvailSpace() {
        long totalFreeSizeByByte = 0;

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dirf = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(dirf.getAbsolutePath());
                totalFreeSizeByByte = statFs.getBlockSize() * (statFs.getAvailableBlocks() / 1000);

                Log.d(DownloadAndUpload_TAG, "getAvailSpace 1 availSpace: " + totalFreeSizeByByte);

            } else {
                ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);

                totalFreeSizeByByte = memInfo.availMem / 1000;

                Log.d(DownloadAndUpload_TAG, "getAvailSpace 2 availSpace: " + totalFreeSizeByByte);
            }
        } catch (Exception e) {
            e.printStackTrace();
            totalFreeSizeByByte = 0;
        }

        return totalFreeSizeByByte;
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. The >>> 4 and & 0xf mask away
     * sign extension: byte -1 becomes int 0xFFFFFFFF, which shifts and masks to 15, giving FF.
     */
    private String toHexString(byte[] b) {
        char HEX_CHARS[] = 
                {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] buf = new char[2 * b.length];
        int index = 0;
        for (byte aB : b) {
            buf[index++] = HEX_CHARS[(aB >>> 4) & 0xf];
            buf[index++] = HEX_CHARS[aB & 0xf];
        }
        return new String(buf);
    }

    /**
     * Deletes depth-first, removing children before their folder, because File.delete fails on a
     * non-empty directory. Passing cacheDir removes the folder itself. Exceptions are logged and
     * stop the walk.
     */
    void deleteRecursively(File file) {
        try {
            if (file == null || !file.exists())
                return;

            if (file.isFile()) {
                file.delete(); 
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                if (files == null || files.length == 0)                    
                    file.delete(); 
                else
                {
                    for (int i = 0; i < files.length; i++) {
                        deleteRecursively(files[i]);
                    }

                    file.delete(); 
                }
            }
        } catch (Exception ex) {
            Log.e(DownloadAndUpload_TAG, "Exception:" + ex.toString());
        }
    }
    
    /**
     * Sums the file lengths under dir and divides by 1000, so a folder holding only files of 1500
     * and 1600 bytes reports 3. For a missing dir, listFiles returns null; the resulting exception
     * is swallowed and 0 is returned.
     */
    private long getFolderSize2(File dir) {
        long size = 0;
        try {
            File list[] = dir.listFiles();
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory()) {
                   size += getFolderSize2(list[i]);
                } else {
                    size = size + list[i].length();//bytes
                }
            }
        } catch (Exception e) {
            // do nothing..
        }

        return size / 1000;
    }

    /**
     * Queues a SaveFileToCacheTask and returns at once. fileSize is in bytes here, and the task
     * scales it.
     */
    public void saveFileToCache(String destPath, String taskId, String url_src, long fileSize, String last_modify_date, int storageType, String fileName)
    {       
        executor.execute(new SaveFileToCacheTask(this, destPath, taskId, url_src, fileSize, last_modify_date, storageType, fileName));
    }


    /**
     * return the shared cache instance
     * @return the instance
     */

    public static DownloadUploadCache getInstance() {
        return instance;
    }

    /**
     * Must run before any other method. Folder setup comes last, because initCacheDir needs both
     * the context and the executor.
     */
    public void init(Context contex) {
        this.context = contex;

        database = new DbProvider(context);
        executor = Executors.newSingleThreadExecutor();

        initCacheDir();
    }

    /**
     * A failure to close is logged, not rethrown.
     */
    public void closeDb() {
        if (database != null) {
            try {
                database.close3();
            } catch (Exception e) {
                Log.e(DownloadAndUpload_TAG, "closeDb exception!");
            }
        }
    }

    /**
     * Queued, so it runs after tasks submitted earlier. The table is left as it is; the next small
     * save recreates the folder and wipes the table.
     */
    public void deleteAllCacheFiles() {
        Log.d(DownloadAndUpload_TAG, "deleteAllFileInCacheDB");
        executor.execute(new DeleteAllCacheFilesTask(this));
    }
}
