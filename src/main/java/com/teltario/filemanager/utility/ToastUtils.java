package com.teltario.filemanager.utility;

import android.content.Context;
import android.widget.Toast;

/** Short messages to the user; a null context (a screen already gone) shows nothing. */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void show(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId, int duration) {
        if (context != null) {
            Toast.makeText(context, resId, duration).show();
        }
    }

    /** The string resId formatted with the given arguments. */
    public static void show(Context context, int resId, Object... formatArgs) {
        if (context != null) {
            show(context, context.getString(resId, formatArgs));
        }
    }

    public static void showToast(Context context, int resId, int duration) {
        show(context, resId, duration);
    }
}
