package com.teltario.filemanager.utility;

import android.app.Activity;
import android.content.Context;

public class ThemeHelper {
    /** Colours the status bar of the context's activity; other contexts are left alone. */
    public static void setStatusBarColor(Context context, int colorRes) {
        if (context instanceof Activity) {
            ((Activity) context).getWindow().setStatusBarColor(context.getColor(colorRes));
        }
    }
}
