package com.teltario.service.asuscloud.client;

import android.net.Uri;

/** Orders URLs by scheme, then authority, then path; query and fragment are left out. */
enum UrlComparator {
    INSTANCE;

    int compareUris(Uri lhs, Uri rhs) {
        int result = lhs.getScheme().compareTo(rhs.getScheme());
        if (result == 0) {
            result = lhs.getAuthority().compareTo(rhs.getAuthority());
        }
        return result != 0 ? result : lhs.getPath().compareTo(rhs.getPath());
    }
}
