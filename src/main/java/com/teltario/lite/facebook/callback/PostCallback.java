/*
 * ErrorCallback with a completion method taking a post id, access token and error text.
 */
package com.teltario.lite.facebook.callback;

public interface PostCallback extends ErrorCallback
{
    void onPostComplete(String postId, String accessToken, String error);
}
