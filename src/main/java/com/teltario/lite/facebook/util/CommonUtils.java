/*
 * Returns the app id that FacebookUtils.saveAccessToken stored.
 */
package com.teltario.lite.facebook.util;

import android.content.Context;

public class CommonUtils {

    public static String getFacebookAppId(Context context) {
        return SharedPrefUtils.AUTH_DATA.getAppID(context);
    }
}
