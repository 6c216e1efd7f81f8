package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;

import com.teltario.service.cloudstorage.FileUtils;

import java.io.File;

/**
 * Moves a downloaded temporary file (the execute argument) to its destination, under a copy name
 * when a file of that name exists, keeps it in the download cache, then finishes the task and
 * starts the next one.
 */
class LocalFileTask extends AsyncTask<File, Void, Boolean> {
    final Yandex yandex;
    final YandexIOTask task;
    private File destFile;

    LocalFileTask(Yandex yandex, YandexIOTask task, File destFile) {
        this.yandex = yandex;
        this.task = task;
        this.destFile = destFile;
    }

    @Override
    protected Boolean doInBackground(File... tmpFile) {
        while (destFile.exists()) {
            destFile = new File(FileUtils.makeCopyName(destFile.getAbsolutePath()));
        }
        task.taskInfo.setDstPath(destFile.getAbsolutePath());
        return tmpFile[0].renameTo(destFile) || yandex.copyFile(tmpFile[0], destFile) && tmpFile[0].delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        if (result) {
            DownloadUploadCache.getInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(),
                    task.taskInfo.getFilePath(), task.taskInfo.getTotalSize(), task.taskInfo.getSrcPath(),
                    task.taskInfo.getId(), task.taskInfo.getFileName());
            task.taskInfo.setFileName(destFile.getName());
            task.setStatus(5, true);
            yandex.restartTask(task);
        } else {
            task.taskInfo.setRetryCount(206);
            task.taskInfo.setTag("move error!");
            task.setStatus(6, true);
        }
    }
}
