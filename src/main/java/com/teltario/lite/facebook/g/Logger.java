package com.teltario.lite.facebook.g;

import android.util.Log;

/**
 * The part's log lines, written to the device log under the caller's tag.
 */
public class Logger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
