/*
 * Shows the localized delete label as a tooltip while a pointer hovers over the view this listener
 * was built with, and dismisses it when the pointer leaves. The tooltip lives on the fragment,
 * reached through HoverBindRunnable and EditModeCallback, in the hoverTooltip slot the other hover
 * listeners also write.
 */
package com.teltario.filemanager.activity;

import android.view.MotionEvent;
import android.view.View;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.TooltipHelper;

class DeleteHoverListener implements View.OnHoverListener {

    final HoverBindRunnable owner;
    final View view;

    DeleteHoverListener(HoverBindRunnable owner, View view){
        this.owner = owner;
        this.view = view;
    }
    @Override
    public boolean onHover(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER: {
                String mesg1 = this.owner.editCallback.fragment.getContext().getResources().getString(R.string.delete);
                // The current tooltip is passed in and the returned one replaces it, so the
                // fragment holds a single tooltip reference.
                this.owner.editCallback.fragment.hoverTooltip = TooltipHelper.showTooltip(mesg1, this.view, this.owner.editCallback.fragment.getContext(), this.owner.editCallback.fragment.hoverTooltip);
                break;
            }
            case MotionEvent.ACTION_HOVER_EXIT: {
                if (this.owner.editCallback.fragment.hoverTooltip != null && this.owner.editCallback.fragment.hoverTooltip.isShowing()) {
                    this.owner.editCallback.fragment.hoverTooltip.dismiss();
                }
                break;
            }
        }
        // Returning false leaves the hover event unconsumed, so the view's own hover handling
        // still runs.
        return false;
    }
}
