/*
 * Starts a video or picture upload when asked through the VideoUploadCallback hook. It first
 * reports completion to a PostCallback or UploadCallback. Then, for type 1 or 2, it shows a toast
 * and sets the shared notification's title and icon. Finally it hands the arguments to
 * FacebookShare, whose progress thread drives the rest.
 */
package com.teltario.lite.facebook;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.teltario.lite.facebook.callback.ErrorCallback;
import com.teltario.lite.facebook.error.FacebookException;
import com.facebook.Profile;

class ShareCallbackImpl implements VideoUploadCallback {

    final FacebookShare owner;

    ShareCallbackImpl(FacebookShare owner) {
        this.owner = owner;
    }

    @Override
    public void uploadVideo(String filename, String description, String file_path, String select_uid, int t,
                            ErrorCallback callback) {
        com.teltario.lite.facebook.g.Logger.debug("Facebook", "Post Picture/Video!");

        // Completion is reported before any upload starts. It carries the current profile id, or
        // null when no profile is loaded, and empty strings for the rest.
        if(callback != null) {
            String userId = null;
            if(Profile.getCurrentProfile() != null) {
                userId = Profile.getCurrentProfile().getId();
            }
            // Callbacks of any other type get no notice.
            if(callback instanceof com.teltario.lite.facebook.callback.PostCallback) {
                ((com.teltario.lite.facebook.callback.PostCallback)callback).onPostComplete(userId, "", "");
            } else if(callback instanceof com.teltario.lite.facebook.callback.UploadCallback) {
                ((com.teltario.lite.facebook.callback.UploadCallback)callback).onUploadComplete(userId, "", "");
            }
        }

        // Type 1 is a video and type 2 a picture; any other value does nothing after the callback.
        int type = t;
        if (type == 1) {
            try {
                String drawableName;
                String dtype;
                // Icons are looked up by name at run time, and getIdentifier returns 0 when a name
                // is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawableName = "white_launcher_icon";
                    dtype = "drawable";
                    final int colorID = owner.activity.getResources().getIdentifier("notification_icon_background_color", "color", owner.activity.getPackageName());
                    // Skips setColor when the color resource doesn't exist.
                    if (colorID > 0) {
                        owner.notificationBuilder.setColor(ContextCompat.getColor(owner.activity, colorID));
                    }
                } else {
                    drawableName = "asus_app_icon";
                    dtype = "mipmap";
                }
                Toast.makeText(owner.activity, StringResources.upload_toast, Toast.LENGTH_SHORT).show();

                owner.notificationBuilder.setContentTitle(owner.activity.getString(StringResources.processing_video))
                        .setSmallIcon(owner.activity.getResources().getIdentifier(drawableName, dtype, owner.activity.getPackageName())).setContentText("");
                // Only the video path sets auto-cancel, but the builder is shared, so the flag
                // stays on for later notifications built from it.
                owner.notificationBuilder.setAutoCancel(true);

                // select_uid binds to appName, which fills the completion title that
                // VideoProgressRunnable shows.
                owner.uploadVideo2(filename, description, file_path, select_uid);
            } catch (FacebookException e) {
                e.printStackTrace();
            }
        } else if (type == 2) {
            try {
                String drawableName, dtype;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawableName = "asus_notification_collage";
                    dtype = "drawable";
                } else {
                    drawableName = "app_icon_release";
                    dtype = "mipmap";
                }
                Toast.makeText(owner.activity, StringResources.upload_picture_toast, Toast.LENGTH_SHORT).show();

                owner.notificationBuilder.setContentTitle(owner.activity.getString(StringResources.processing_picture))
                        .setSmallIcon(owner.activity.getResources().getIdentifier(drawableName, dtype, owner.activity.getPackageName())).setContentText("");

                // select_uid again becomes appName for the completion title.
                owner.uploadPicture2(filename, description, file_path, select_uid);
            } catch (FacebookException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorDetail(int code, int subcode, String message) {
    }

    @Override
    public void onError(int code) {
    }
}
