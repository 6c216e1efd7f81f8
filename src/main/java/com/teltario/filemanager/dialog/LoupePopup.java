/*
 * Places a LoupeView in an untouchable, unclipped popup sized to cover an anchor view plus a
 * margin and a touch point. Call setAnchor and setOffset first, then updatePosition to compute the
 * bounds, then show; handleMove then moves the loupe's circle as hover events arrive, and dismiss
 * hides it.
 */
package com.teltario.filemanager.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class LoupePopup {

    /**
     * Read by updatePosition and show without a null check, so setAnchor must come first.
     */
    View anchorView = null;

    /**
     * Touch point in the anchor's window coordinates; set through setOffset.
     */
    int touchX = 0, touchY = 0;

    /**
     * Distance from window coordinates to screen coordinates, used to turn raw event positions
     * back into window positions.
     */
    protected int offsetX;
    protected int offsetY;
    Rect anchorBounds = new Rect();
    Rect popupBounds = new Rect();

    PopupWindow popup = new PopupWindow();

    LoupeView loupe;

    public LoupePopup(Context context) {
        popup.setTouchable(false);
        popup.setClippingEnabled(false);
        popup.setBackgroundDrawable(null);

        loupe = new LoupeView(context);
        loupe.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void updatePosition() {
        View anchorView = this.anchorView;
        // anchoredPoint is the point which contains the anchor view's location
        // on the window.
        int[] anchoredPoint = new int[2];
        int[] anchoredLoc = new int[2];

        // Window and screen locations differ by where the window sits on screen, which gives
        // offsetX and offsetY.
        anchorView.getLocationInWindow(anchoredPoint);
        anchorView.getLocationOnScreen(anchoredLoc);

        offsetX = anchoredLoc[0] - anchoredPoint[0];
        offsetY = anchoredLoc[1] - anchoredPoint[1];

        float radius = loupe.getCircleRadius();
        // Example: radius 14 gives a margin of 15; an anchor at (100,200) sized 50x40 gives bounds
        // (85,185,165,255), and a touch at (300,210) widens popupBounds to (85,185,300,255).
        int popupWidth = (int) radius + 1;

        int left = anchoredPoint[0] - popupWidth;
        int top = anchoredPoint[1] - popupWidth;
        int right = anchoredPoint[0] + (anchorView.getWidth()) + popupWidth;
        int bottom = anchoredPoint[1] + (anchorView.getHeight()) + popupWidth;
        anchorBounds.set(left, top, right, bottom);
        popupBounds.set(anchorBounds);
        popupBounds.union(touchX, touchY);

        // Both ends of the line are set to the touch point relative to the popup, so the line
        // starts out with zero length; with the example numbers that is (215,25).
        loupe.setLine(touchX - popupBounds.left, touchY - popupBounds.top,
                touchX - popupBounds.left, touchY - popupBounds.top);
    }

    public void setOffset(int x, int y) {
        touchX = x;
        touchY = y;
    }

    public void handleMove(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
            // Raw screen position minus the window offset gives window coordinates, and
            // subtracting the popup's origin gives coordinates inside the loupe; other actions,
            // including plain touch moves, are ignored.
            float currentX = event.getRawX() - popupBounds.left - offsetX;
            float currentY = event.getRawY() - popupBounds.top - offsetY;
            loupe.setCenter(currentX, currentY);
        }
    }

    public void setAnchor(View anchor) {
        anchorView = anchor;
    }

    public void setLineVisibleFlag(boolean value) {
        loupe.setLineVisible(value);
    }

    public void show() {

        // Uses the bounds from the last updatePosition call, so show gives a stale size and place
        // if updatePosition was not called after the anchor or touch point changed.
        popup.setHeight(popupBounds.bottom - popupBounds.top);
        popup.setWidth(popupBounds.right - popupBounds.left);
        popup.setContentView(loupe);
        popup.showAtLocation(anchorView, 0, popupBounds.left, popupBounds.top);

    }

    public void dismiss() {
        popup.dismiss();
    }

}
