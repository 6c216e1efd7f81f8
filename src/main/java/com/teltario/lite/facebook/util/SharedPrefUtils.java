/*
 * Stores and reads one application id string in a private preferences file. Both methods build the
 * key by formatting AUTH_APP with the fixed token "@APPID", so they always use the same single
 * key.
 */
package com.teltario.lite.facebook.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.lite.facebook.g.Logger;

public class SharedPrefUtils {
    public static final String TAG = SharedPrefUtils.class.getSimpleName();
    public static class AUTH_DATA {
        private static final String PREF_NAME = "com.teltario.socialnetwork.pref.AUTH_DATA";
        private static final String AUTH_APP = "com.teltario.socialnetwork.pref.AUTH_APP%s";
        /**
         * synchronized on the class, so concurrent stores run one at a time. commit writes before
         * returning.
         */
        public static synchronized void storeAppID(Context context,  String appID) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            Logger.debug(TAG, String.format("Store authorize data of %s.", "@APPID"));
            SharedPreferences.Editor e = prefs.edit();
            e.putString(String.format(AUTH_APP,"@APPID"), appID);
            e.commit();
        }
        public static String getAppID(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Returns "" when no id has been stored yet.
            String appId = prefs.getString(String.format(AUTH_APP,"@APPID"), "");
            return appId;
        }
    }
}
