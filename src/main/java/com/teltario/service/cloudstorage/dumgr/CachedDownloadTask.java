/*
 * Checks a cached file on a background thread by hashing it with SHA-512 in 256 KiB blocks and
 * comparing the hex digest with cacheData.cacheMd5. On the main thread, a match marks the task as
 * served from cache and hands the path to executeCopyTask. Any other result falls back to
 * executeDownloadFile with the original MsgObj.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * For a large file found in the download cache: copies the cached file when its SHA-512 digest
 * still matches the recorded one, and downloads the file otherwise.
 */
class CachedDownloadTask extends AsyncTask<Void, Long, Boolean> {
    final Yandex yandex;
    final CacheData cacheData;
    final YandexIOTask task;
    final MsgObj msgObj;

    CachedDownloadTask(Yandex yandex, CacheData cacheData, YandexIOTask task, MsgObj msgObj) {
        this.yandex = yandex;
        this.cacheData = cacheData;
        this.task = task;
        this.msgObj = msgObj;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A null path or a missing file counts as a mismatch, so the file is downloaded.
        if (cacheData.cachePath == null || !new File(cacheData.cachePath).exists()) {
            return false;
        }
        try (InputStream in = new FileInputStream(cacheData.cachePath)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] buffer = new byte[256 * 1024];
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                digest.update(buffer, 0, n);
            }
            // The comparison is exact string equality, so the letter case of the hex must match
            // the recorded value. A cancel during hashing also gives false.
            return !isCancelled() && yandex.toHexString(digest.digest()).equals(cacheData.cacheMd5);
        } catch (Exception e) {
            // Any failure here, including an unavailable algorithm, leads to a download.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // This is cleared before the cancel check, as in the other steps.
        task.thumbnailOperation = null;
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        if (result) {
            task.taskInfo.cacheUsed = true;
            yandex.executeCopyTask(task, cacheData.cachePath);
        } else {
            yandex.executeDownloadFile(task, msgObj);
        }
    }
}
