package com.teltario.filemanager.utility.permission;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * When the permission label should be shown, hides the empty view and shows the label instead.
 */
class LayoutPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final PermissionLabelUtils holder;

    LayoutPreDrawListener(PermissionLabelUtils holder) {
        this.holder = holder;
    }

    @Override
    public boolean onPreDraw() {
        // Checked before every draw, so the label replaces the empty view once the condition
        // holds; this listener never restores the empty view.
        if (holder.shouldShowLabel()) {
            holder.emptyView.setVisibility(View.GONE);
            holder.labelView.setVisibility(View.VISIBLE);
        }
        // Returning true lets the current frame draw.
        return true;
    }
}
