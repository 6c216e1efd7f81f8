/*
 * Shows timed progress for one picture upload, then waits for the real result. It starts the
 * upload thread itself and steps a determinate bar, then switches to an indeterminate one. Once
 * pictureResult becomes non-empty it posts a completion notice, unless pictureFailed was set.
 */
package com.teltario.lite.facebook;

import android.text.TextUtils;

class PictureProgressRunnable implements Runnable {

    final int notificationId;
    final String name;
    final FacebookShare owner;

    PictureProgressRunnable(FacebookShare owner, int notificationId, String name) {
        this.owner = owner;
        this.notificationId = notificationId;
        this.name = name;
    }

    @Override
    public void run() {
        owner.pictureUploadThread.start();
        // Twenty-one steps of 5 from 0 to 100, each followed by a 500 ms sleep, so the timed phase
        // lasts about 10.5 seconds unless a result arrives first and jumps the bar to full.
        for (int i = 0; i <= 100; i += 5) {
            if (!TextUtils.isEmpty(owner.pictureResult)) {
                owner.notificationBuilder.setProgress(100, 100, false);
                owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());
                break;
            }
            // Returns at once, leaving in place the failure notice that PictureUploadTask posted.
            if (owner.pictureFailed) {
                return;
            }

            owner.notificationBuilder.setProgress(100, i, false);
            owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt from PictureUploadTask only cuts a sleep short; the loop goes on
                // and sees the failure flag on its next check.
                com.teltario.lite.facebook.g.Logger.debug("Facebook", "sleep failure");
            }
        }
        if (!owner.pictureFailed) {
            owner.notificationBuilder.setContentTitle(owner.activity.getString(StringResources.uploading_picture));
            owner.notificationBuilder.setProgress(0, 0, true);
            owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());
        }

        // Polls every 1.5 seconds until the upload either returns a result or fails.
        while (TextUtils.isEmpty(owner.pictureResult) && !owner.pictureFailed) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                com.teltario.lite.facebook.g.Logger.debug("Facebook", "sleep failure");
            }
        }

        if (!owner.pictureFailed) {
            String title = String.format(owner.activity.getString(StringResources.app_upload_complete), name);
            owner.notificationBuilder.setContentTitle(title);
            owner.notificationBuilder.setContentText(owner.activity.getString(StringResources.upload_complete));
            owner.notificationBuilder.setSmallIcon(DrawableResources.asus_upload_ic_done);
            owner.notificationBuilder.setContentInfo("");
            owner.notificationBuilder.setContentIntent(null);
            owner.notificationBuilder.setProgress(0, 0, false);
            owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());
        }

        // Cleared so that the next picture upload's progress runnable starts from no result.
        owner.pictureResult = "";
    }
}
