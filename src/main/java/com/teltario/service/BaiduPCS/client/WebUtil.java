package com.teltario.service.BaiduPCS.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

/** Helpers of the web sign-in dialogs. */
public class WebUtil {

    /** Forgets every cookie, so the next sign-in page starts without a session. */
    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /** Parses "a=1&b=2" (a query or a URL fragment) into a Bundle of decoded strings. */
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            for (String pair : s.split("&")) {
                String[] v = pair.split("=", 2);
                if (v[0].length() > 0) {
                    params.putString(Uri.decode(v[0]), v.length > 1 ? Uri.decode(v[1]) : "");
                }
            }
        }
        return params;
    }
}
