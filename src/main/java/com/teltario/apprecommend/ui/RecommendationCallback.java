/*
 * RecommendationNavigator calls onOpened once per open attempt. Only opens that succeeded reach
 * the app status store, so a failed attempt leaves no record and only shows the toast.
 */
package com.teltario.apprecommend.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.Toast;

import com.teltario.apprecommend.provider.AppStatusStore;
import com.teltario.filemanager.R;

/** Records the click on an app whose page opened (launchType 1), or says that no store could open it. */
class RecommendationCallback {
    private final Activity activity;

    RecommendationCallback(Activity activity) {
        this.activity = activity;
    }

    void onOpened(String packageName, String bannerType, boolean opened) {
        // Nothing is stored when no activity could handle the page.
        if (!opened) {
            Toast.makeText(activity, R.string.recommend_no_store, Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues record = new ContentValues();
        record.put("packageName", packageName);
        record.put("launchType", 1);
        // Stored as the caller passed it, which may be null.
        record.put("bannerType", bannerType);
        record.put("timeStamp", System.currentTimeMillis());
        activity.getContentResolver().insert(AppStatusStore.getUri(activity), record);
    }
}
