package com.teltario.verifylib;

import android.content.ContentProvider;
import android.net.Uri;

/** Puts the user id into a content URI's authority ("10@authority"), for a caller of another user. */
class UriUserIdHelper {
    static Uri addUserId(Uri uri, int userId) {
        return ContentProvider.maybeAddUserId(uri, userId);
    }
}
