/*
 * Uploads one video with its title and description on the thread that VideoProgressRunnable
 * starts, storing the response in uploadResult. A FacebookException sets videoFailed and
 * interrupts the progress thread. It then rewrites the shared notification as a failure notice
 * with the exception's message.
 */
package com.teltario.lite.facebook;

import com.teltario.lite.facebook.error.FacebookException;

class VideoUploadTask implements Runnable {

    final int notificationId;
    final String path, title, description;
    final FacebookShare owner;

    VideoUploadTask(FacebookShare owner, String path, String title, String description, int notificationId) {
        this.owner = owner;
        this.path = path;
        this.title = title;
        this.description = description;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        try {
            // Only a non-empty return ends the progress thread's polling as a success.
            owner.uploadResult = owner.client.uploadVideo(path, title, description);
        } catch (FacebookException e) {
            e.printStackTrace();

            // Set before the interrupt so that the progress thread, once woken, stops its loops.
            owner.videoFailed = true;
            if (owner.videoProgressThread != null) {
                owner.videoProgressThread.interrupt();
            }

            owner.notificationBuilder.setContentTitle(owner.activity.getString(StringResources.upload_failed));
            owner.notificationBuilder.setContentText(e.getMessage());
            owner.notificationBuilder.setSmallIcon(DrawableResources.asus_upload_ic_fail);
            owner.notificationBuilder.setContentInfo("");
            owner.notificationBuilder.setContentIntent(null);
            owner.notificationBuilder.setProgress(0, 0, false);
            owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());
        }
    }
}
