/*
 * Extends ErrorCallback with fetchPage, taking an album id, an int limit and a separate
 * ErrorCallback.
 */
package com.teltario.lite.facebook;

public interface PhotoPagingCallback extends com.teltario.lite.facebook.callback.ErrorCallback
{
    void fetchPage(String albumId, int limit, com.teltario.lite.facebook.callback.ErrorCallback callback);
}
