/*
 * Shows the localized search label as a tooltip anchored to the stored icon view on hover enter,
 * and dismisses a showing tooltip on hover exit. The tooltip is kept in fragment.hoverTooltip, the
 * slot the edit-mode hover listeners also write.
 */
package com.teltario.filemanager.activity;

import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.TooltipHelper;

class SearchIconHoverListener implements View.OnHoverListener {

    final FileListFragment fragment;
    final AppCompatImageView view;

    SearchIconHoverListener(FileListFragment fragment, AppCompatImageView view){
        this.fragment = fragment;
        this.view = view;
    }
    @Override
    public boolean onHover(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER: {
                String mesg = fragment.getContext().getResources().getString(R.string.action_search);
                // The previous tooltip is handed to showTooltip and replaced by its return value,
                // so the fragment keeps a single reference.
                fragment.hoverTooltip = TooltipHelper.showTooltip(mesg, this.view, fragment.getContext(), fragment.hoverTooltip);
                break;
            }
            case MotionEvent.ACTION_HOVER_EXIT: {
                if (fragment.hoverTooltip != null && fragment.hoverTooltip.isShowing()) {
                    fragment.hoverTooltip.dismiss();
                }
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own hover handling still
        // runs.
        return false;
    }
}
