/*
 * Posts one picture with target "me" on the background thread that PictureProgressRunnable starts.
 * If the post throws FacebookException, it flags the failure and interrupts the progress thread.
 * It then turns the shared notification into a failure notice that shows the exception message.
 */
package com.teltario.lite.facebook;

import com.teltario.lite.facebook.error.FacebookException;

/**
 * Picture counterpart of VideoUploadTask: a non-empty pictureResult means success, and
 * pictureFailed marks failure.
 */
class PictureUploadTask implements Runnable {

    final int notificationId;
    final String path, title;
    final FacebookShare owner;

    PictureUploadTask(FacebookShare owner, String path, String title, int notificationId) {
        this.owner = owner;
        this.path = path;
        this.title = title;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        try {
            // The progress runnable counts only a non-empty return as finished.
            owner.pictureResult = owner.client.postPhoto(path, title, "me");
        } catch (FacebookException e) {
            e.printStackTrace();

            // The flag is set before the interrupt so that the woken progress thread sees it and
            // stops.
            owner.pictureFailed = true;
            if (owner.pictureProgressThread != null) {
                owner.pictureProgressThread.interrupt();
            }

            owner.notificationBuilder.setContentTitle(owner.activity.getString(StringResources.upload_failed));
            owner.notificationBuilder.setContentText(e.getMessage());
            owner.notificationBuilder.setSmallIcon(DrawableResources.asus_upload_ic_fail);
            owner.notificationBuilder.setContentInfo("");
            owner.notificationBuilder.setContentIntent(null);
            owner.notificationBuilder.setProgress(0, 0, false);
            // If building or posting the failure notice throws ArrayIndexOutOfBoundsException, the
            // error is logged instead of ending the thread.
            try {
                owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
                com.teltario.lite.facebook.g.Logger.error("Facebook", "build upload_failed notification failed");
            }
        }
    }
}
