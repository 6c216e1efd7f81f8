/*
 * Checks, off the main thread, whether a cached file still matches its stored checksum, then
 * chooses how the transfer goes on. checkMd5 reads the whole cache file through a SHA-512
 * DigestInputStream and compares the hex string with cacheMd5. onMd5Checked clears
 * task.uploadTask. Then, unless the task was cancelled or paused, it reuses the cache path through
 * startPathTask on a match or starts a fresh download through executeDownloadFile.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

class Md5CheckTask extends AsyncTask<Void, Long, Boolean> {
    final HomeCloud cloud;
    final TransferTask task;
    final CacheData cacheEntry;

    Md5CheckTask(HomeCloud cloud, CacheData entry, TransferTask task) {
        this.cloud = cloud;
        this.cacheEntry = entry;
        this.task = task;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkMd5(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onMd5Checked(result);
    }

    protected Boolean checkMd5(Void... params) {
        DigestInputStream dis = null;
        String md5 = null;
        // A null, empty or missing cache path gives false, so the task falls back to a fresh
        // download.
        if (this.cacheEntry.cachePath == null || this.cacheEntry.cachePath.length() <= 0 || !new File(this.cacheEntry.cachePath).exists()) {
            return Boolean.valueOf(false);
        }
        Log.d("HomeCloud.java", "executeDownLoad cacheData.cachePath:" + this.cacheEntry.cachePath + " time:" + new Date(System.currentTimeMillis()));
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            dis = new DigestInputStream(new FileInputStream(new File(this.cacheEntry.cachePath)), md);
            // The file is read in 256 KB chunks.
            byte[] buffer = new byte[262144];
            // The loop only feeds the digest. It ends at end of file or once this AsyncTask is
            // cancelled, and in the second case the digest covers only the bytes read so far.
            while (dis.read(buffer) > 0 && !isCancelled()) {
            }
            md5 = this.cloud.toHexString(dis.getMessageDigest().digest());
            if (HomeCloud.debugLog) {
                Log.d("HomeCloud.java", "md5:" + md5);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("HomeCloud.java", e.toString());
        } catch (IOException e) {
            Log.e("HomeCloud.java", e.toString());
        } catch (Exception e) {
            Log.e("HomeCloud.java", e.toString());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }
        // A null or empty stored checksum never matches, so such entries are always downloaded
        // again.
        if (this.cacheEntry.cacheMd5 != null && this.cacheEntry.cacheMd5.length() > 0 && this.cacheEntry.cacheMd5.equals(md5)) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    protected void onMd5Checked(Boolean result) {
        Log.d("HomeCloud.java", "executeDownLoad result:" + result + " time:" + new Date(System.currentTimeMillis()));
        this.task.uploadTask = null;
        // A result that arrives after the transfer was cancelled or paused is dropped, and no
        // further step is started.
        if (!this.task.isCancelled() && !this.task.isPaused()) {
            if (result.booleanValue()) {
                this.cloud.startPathTask(this.task, this.cacheEntry.cachePath);
            } else {
                this.cloud.executeDownloadFile(this.task);
            }
        }
    }
}
