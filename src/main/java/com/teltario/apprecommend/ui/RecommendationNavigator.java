/*
 * Picks a URL for a package and reports the outcome to the callback. It uses the downloadUrl from
 * the app info provider when that is non-empty, and otherwise a Play Store details link. It then
 * fires an ACTION_VIEW intent for the URL and reports true, or false when no activity handles it.
 */
package com.teltario.apprecommend.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.apprecommend.provider.AppStatusStore;

/** Opens a recommended app's download page (its download URL) and tells the callback how it went. */
class RecommendationNavigator {

    static void open(Activity activity, String packageName, String bannerType, RecommendationCallback callback) {
        String url = "market://details?id=" + packageName;
        try (Cursor cursor = activity.getContentResolver().query(
                Uri.withAppendedPath(AppStatusStore.getAppInfoUri(activity), packageName),
                new String[] { "downloadUrl" }, null, null, null)) {
            // A null cursor, no row, a null value or "" all keep the fallback.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && !cursor.getString(0).isEmpty()) {
                url = cursor.getString(0);
            }
        }
        try {
            // Only ActivityNotFoundException is reported as a failed open; any other exception
            // from startActivity propagates.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            callback.onOpened(packageName, bannerType, true);
        } catch (ActivityNotFoundException e) {
            callback.onOpened(packageName, bannerType, false);
        }
    }
}
