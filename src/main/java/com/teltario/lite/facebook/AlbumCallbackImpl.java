/*
 * Routes page fetches for albums and photos to the owner's request handler, which
 * ensureAlbumLoader creates on first use. Type 3 asks for albums and type 4 for photos. Any other
 * type fetches nothing, and both error hooks ignore what they receive.
 */
package com.teltario.lite.facebook;

import com.teltario.lite.facebook.callback.AlbumCallback;
import com.teltario.lite.facebook.callback.ErrorCallback;
import com.teltario.lite.facebook.callback.PhotoListCallback;

class AlbumCallbackImpl implements PhotoPagingCallback {

    final FacebookShare owner;

    AlbumCallbackImpl(FacebookShare owner) {
        this.owner = owner;
    }

    @Override
    public void fetchPage(String id, int t, ErrorCallback callback) {
        com.teltario.lite.facebook.g.Logger.debug("Facebook", "Get Albums/Photos!");
        owner.ensureAlbumLoader();
        int type = t;
        // The callback is cast to match the request type, so passing a callback of another type
        // throws ClassCastException.
        if (type == 3) {
            owner.albumLoader.getAlbums2(id, (AlbumCallback) callback);
        } else if (type == 4) {
            owner.albumLoader.getPhotos2(id, (PhotoListCallback) callback);
        }
    }

    @Override
    public void onErrorDetail(int code, int subcode, String message) {
    }

    @Override
    public void onError(int code) {
    }
}
