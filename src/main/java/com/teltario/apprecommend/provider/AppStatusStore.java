package com.teltario.apprecommend.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The URIs of the recommendation provider's tables that the app's status lives in, and the record
 * of a package's last state change (installed, disabled, removed) in the device app table.
 */
public class AppStatusStore {

    /** Tracking records: impressions (launchType 0) and clicks (launchType 1) of recommended apps. */
    public static Uri getUri(Context context) {
        return Uri.withAppendedPath(ProviderConfig.getBaseUri(context), "tracking_record");
    }

    public static Uri getAppStatusUri(Context context) {
        return Uri.withAppendedPath(ProviderConfig.getBaseUri(context), "device_app");
    }

    public static Uri getAppInfoUri(Context context) {
        return Uri.withAppendedPath(ProviderConfig.getBaseUri(context), "app_info");
    }

    public static Uri getPreferenceUri(Context context) {
        return Uri.withAppendedPath(ProviderConfig.getBaseUri(context), "preference");
    }

    /** Stores the package's status and the time it changed; a package without a row gets one. */
    public static void update(Context context, String packageName, int appStatus) {
        ContentValues values = new ContentValues();
        values.put("appStatus", appStatus);
        values.put("timeLastStateChange", System.currentTimeMillis());
        Uri uri = Uri.withAppendedPath(getAppStatusUri(context), packageName);
        if (context.getContentResolver().update(uri, values, null, null) == 0) {
            context.getContentResolver().insert(uri, values);
        }
    }

    /** Splits a stored list of URLs (comma separated); an empty or missing list gives no URLs. */
    public static String[] splitUrls(String urls) {
        return TextUtils.isEmpty(urls) ? new String[0] : urls.split(",");
    }
}
