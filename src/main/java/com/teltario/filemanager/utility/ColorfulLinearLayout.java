package com.teltario.filemanager.utility;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/** The root of a screen: its layout inside a vertical LinearLayout in the theme's background. */
public class ColorfulLinearLayout extends LinearLayout {
    public ColorfulLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(theming.ThemeManager.getInstance().getBackgroundColor());
    }

    public static void setContentView(Activity activity, int layoutRes) {
        ColorfulLinearLayout root = new ColorfulLinearLayout(activity);
        activity.getLayoutInflater().inflate(layoutRes, root, true);
        activity.setContentView(root);
    }
}
