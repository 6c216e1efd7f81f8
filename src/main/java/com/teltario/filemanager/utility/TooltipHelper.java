package com.teltario.filemanager.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import theming.ThemeManager;

public class TooltipHelper {
    /**
     * Shows text in a small popup below anchor. The previous tooltip, if still showing, is
     * dismissed first; the new one is returned so the caller can dismiss it later.
     */
    public static PopupWindow showTooltip(String text, View anchor, Context context, PopupWindow previous) {
        if (previous != null && previous.isShowing()) {
            previous.dismiss();
        }
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        int padding = Math.round(6 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        PopupWindow popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(0xE0303030));
        popup.setTouchable(false);
        popup.showAsDropDown(anchor);
        return popup;
    }

    /**
     * Tints the drawable resource in the theme's text colour, or clears its tint. The drawable's
     * shared state is changed, so every view using the resource follows.
     */
    public static void setIconTint(Context context, int drawableRes, boolean tinted) {
        ThemeManager.getInstance().getTheme(context);
        context.getDrawable(drawableRes).setTintList(tinted
                ? ColorStateList.valueOf(ThemeManager.getInstance().getTextColor()) : null);
    }
}
