/*
 * Adds nothing to ErrorCallback; getAlbums2 accepts one as its callback argument.
 */
package com.teltario.lite.facebook.callback;

public interface AlbumCallback extends ErrorCallback
{
}
