/*
 * Lets a running resumable upload report and stop: each in-progress chunk publishes bytes sent
 * against the task's total, and a cancelled upload saves its offset and aborts. Other states only
 * log when debugLog is on.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import java.io.IOException;

/**
 * Receives uploader state changes on the upload's worker thread. Forwards progress to UploadTask4
 * (the resume URL is kept by UploadTask4's client).
 */
class UploadProgressListener2 implements com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener {
    final UploadTask4 uploadTask;

    UploadProgressListener2(UploadTask4 task) {
        uploadTask = task;
    }

    @Override
    public void progressChanged(com.google.api.client.googleapis.media.MediaHttpUploader uploader) throws IOException {
        switch (uploader.getUploadState()) {
            case INITIATION_STARTED:
                if (GoogleDrive.debugLog)
                    Log.d("GoogleDrive.java", "Initiation has started!");
                break;
            case INITIATION_COMPLETE:
                // UploadTask4's client has kept the session URL that a later resume continues.
                if (GoogleDrive.debugLog)
                    Log.d("GoogleDrive.java", "Initiation is complete! url = " + uploadTask.task.taskInfo.uploadUrl);
                break;
            case MEDIA_IN_PROGRESS:
                // Fires once per chunk; the count goes through publishUploadProgress so that
                // handleProgress runs on the main thread.
                long uploaded = uploader.getNumBytesUploaded();
                uploadTask.publishUploadProgress(uploaded, uploadTask.task.taskInfo.totalSize);
                if (uploadTask.isCancelled()) {
                    // The offset is stored and persisted before throwing so a later attempt can
                    // resume from it. The IOException aborts request.execute, and upload reports
                    // it with code 206.
                    uploadTask.task.taskInfo.transferred = uploaded;
                    uploadTask.drive.updateTaskStatus(uploadTask.task, uploadTask.task.taskInfo.getState());
                    throw new IOException("cancelled");
                }
                break;
            case MEDIA_COMPLETE:
                if (GoogleDrive.debugLog)
                    Log.d("GoogleDrive.java", "Upload is complete!");
                break;
            case NOT_STARTED:
                if (GoogleDrive.debugLog)
                    Log.d("GoogleDrive.java", "Upload is not started!");
                break;
        }
    }
}
