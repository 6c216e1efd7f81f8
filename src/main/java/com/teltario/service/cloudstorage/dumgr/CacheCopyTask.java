/*
 * Copies a cached file to the task's destination on a background thread in 64 KiB blocks. Each
 * block publishes the bytes done and the source length, and the main thread stores them in
 * taskInfo.transferred and throttles the reports. When the copy ends, onPostExecute clears
 * task.secondaryDownloadOperation. Unless the task was cancelled or paused, it then either
 * completes and restarts the task or records a failure.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file from the download cache to the task's destination instead of downloading it,
 * with its progress, then finishes the task and starts the next one.
 */
class CacheCopyTask extends AsyncTask<Void, Long, Boolean> {
    final Yandex yandex;
    final String cachePath;
    final YandexIOTask task;
    private long lastProgress;

    CacheCopyTask(Yandex yandex, String cachePath, YandexIOTask task) {
        this.yandex = yandex;
        this.cachePath = cachePath;
        this.task = task;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File source = new File(cachePath);
        File target = new File(task.taskInfo.getDstPath());
        // The parent directories are created first so that FileOutputStream can open the target.
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            // The loop ends at end of stream, where read returns -1, or as soon as this AsyncTask
            // is cancelled.
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                out.write(buffer, 0, n);
                done += n;
                publishProgress(done, source.length());
            }
            // A cancel that lands after the last block still yields false.
            return !isCancelled();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        task.taskInfo.transferred = progress[0];
        // Throttle example, starting from lastProgress 0: for a 10,000,000-byte file, 1% is
        // 100,000 bytes, so the percentage rule fires first; for 200,000,000 bytes, 1% is
        // 2,000,000, so the 524,288-byte rule fires first.
        if (progress[0] - lastProgress > progress[1] * 0.01 || progress[0] - lastProgress > 512 * 1024) {
            yandex.dispatchRangeProgress(task.taskInfo, progress[1], progress[0]);
            lastProgress = progress[0];
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // This is cleared before the cancel check, so the task drops this operation even when it
        // is cancelled or paused.
        task.secondaryDownloadOperation = null;
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        if (result) {
            // Reporting totalSize for both values shows listeners a full transfer even when the
            // last block's report was throttled.
            yandex.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);
            task.setStatus(5, true);
            yandex.restartTask(task);
        } else {
            // Failure uses retry count 206, the same code DownloadFileTask3 uses for I/O errors.
            task.taskInfo.setRetryCount(206);
            task.taskInfo.setTag("copy error!");
            task.setStatus(6, true);
        }
    }
}
