/*
 * Runs alongside one video upload. It first steps a determinate progress bar on a timer, then
 * holds an indeterminate bar until uploadResult is filled or videoFailed is set. It starts
 * videoUploadThread itself, so it must run only after FacebookShare has created that thread.
 */
package com.teltario.lite.facebook;

import android.text.TextUtils;

class VideoProgressRunnable implements Runnable {

    final int notificationId;
    final String name;
    final FacebookShare owner;

    VideoProgressRunnable(FacebookShare owner, int notificationId, String name) {
        this.owner = owner;
        this.notificationId = notificationId;
        this.name = name;
    }

    @Override
    public void run() {
        owner.videoUploadThread.start();
        // The bar advances by 5 every half second from 0 through 100. A result that arrives
        // earlier jumps the bar to full and ends the loop.
        for (int i = 0; i <= 100; i += 5) {
            if (!TextUtils.isEmpty(owner.uploadResult)) {
                owner.notificationBuilder.setProgress(100, 100, false);
                owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());
                break;
            }
            // Returns without touching the notification, which VideoUploadTask has already turned
            // into a failure notice.
            if (owner.videoFailed) {
                return;
            }
            owner.notificationBuilder.setProgress(100, i, false);
            owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // VideoUploadTask's interrupt lands here, ending the sleep early so the failure is
                // seen on the next check.
                com.teltario.lite.facebook.g.Logger.debug("Facebook", "sleep failure");
            }
        }

        if (!owner.videoFailed) {
            owner.notificationBuilder.setContentTitle(owner.activity.getString(StringResources.uploading_video));
            owner.notificationBuilder.setProgress(0, 0, true);
            owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());
        }

        // Checked every 1.5 seconds; a failure here skips the completion notice below.
        while (TextUtils.isEmpty(owner.uploadResult) && !owner.videoFailed) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                com.teltario.lite.facebook.g.Logger.debug("Facebook", "sleep failure");
            }
        }

        if (!owner.videoFailed) {
            String title = String.format(owner.activity.getString(StringResources.app_upload_complete), name);
            owner.notificationBuilder.setContentTitle(title);
            owner.notificationBuilder.setContentText(owner.activity.getString(StringResources.upload_complete));
            owner.notificationBuilder.setSmallIcon(DrawableResources.asus_upload_ic_done);
            owner.notificationBuilder.setContentInfo("");
            owner.notificationBuilder.setContentIntent(null);
            owner.notificationBuilder.setProgress(0, 0, false);
            owner.notificationManager.notify(notificationId, owner.notificationBuilder.build());
        }

        // Reset so that a later upload's progress check starts from an empty result; the early
        // return above leaves it as it was.
        owner.uploadResult = "";
    }
}
