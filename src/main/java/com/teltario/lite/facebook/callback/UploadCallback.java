/*
 * ErrorCallback with a completion method taking a media id, media URI and access token.
 */
package com.teltario.lite.facebook.callback;

public interface UploadCallback extends ErrorCallback
{
    void onUploadComplete(String mediaId, String mediaURI, String accessToken);
}
