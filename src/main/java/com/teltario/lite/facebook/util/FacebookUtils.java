package com.teltario.lite.facebook.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class FacebookUtils {

    /**
     * Keeps the app id that the share object was made with; the SDK is set up with it.
     */
    public static void saveAccessToken(Context context, String appId) {
        SharedPrefUtils.AUTH_DATA.storeAppID(context, appId);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
