/*
 * Extends ErrorCallback with uploadVideo, taking an access token, local video path, title,
 * description, int privacy and a further ErrorCallback.
 */
package com.teltario.lite.facebook;

public interface VideoUploadCallback extends com.teltario.lite.facebook.callback.ErrorCallback
{
    void uploadVideo(String accessToken, String videoPath, String title,
            String description, int privacy,
            com.teltario.lite.facebook.callback.ErrorCallback callback);
}
