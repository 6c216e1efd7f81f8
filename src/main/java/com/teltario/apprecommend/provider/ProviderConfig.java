/*
 * Builds the provider's authority from the package name once and caches it in a static field; both
 * getters go through initialize first, so callers need no separate setup call.
 */
package com.teltario.apprecommend.provider;

import android.content.Context;
import android.net.Uri;

/** The authority of RecommendationProvider: the app's package name followed by ".recommendation". */
public class ProviderConfig {
    private static String authority;

    public static synchronized void initialize(Context context) {
        if (authority == null) {
            authority = context.getPackageName() + ".recommendation";
        }
    }

    public static String getAuthority(Context context) {
        initialize(context);
        return authority;
    }

    public static Uri getBaseUri(Context context) {
        return Uri.parse("content://" + getAuthority(context));
    }
}
