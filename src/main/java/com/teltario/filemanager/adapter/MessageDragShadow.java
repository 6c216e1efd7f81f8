/*
 * Draws the shadow shown while dragging selected items: a background bar, a singular or plural
 * message aligned right, and a hint icon with the item count drawn over it. Background, paints and
 * margins are static and shared by every instance. They are rebuilt when background is null or the
 * configuration orientation differs from this instance's orientation field. Message, count, their
 * positions and the icon are built per drag in the constructor. The framework then calls
 * onProvideShadowMetrics for size and touch point, and onDrawShadow to paint.
 */
package com.teltario.filemanager.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import com.teltario.filemanager.R;

class MessageDragShadow extends View.DragShadowBuilder {
    private static Drawable background;
    private static TextPaint messagePaint;
    private static TextPaint countPaint;
    private static float messageRightMargin;
    private static float countLeftMargin;
    private static int dragOffset;
    /**
     * Pixels added to the icon width for each digit after the first.
     */
    private static int digitWidth = 13;
    /**
     * Horizontal touch point inside the shadow, shared by all instances.
     */
    static int shadowOffsetX;

    private final int shadowWidth;
    private final int shadowHeight;
    private int orientation = 0;
    private String message;
    private PointF messagePos;
    private String countText;
    private PointF countPos;
    private Bitmap hintIcon;
    private int iconHeight;
    private int iconWidth;
    private int iconMarginX;
    private int iconMarginY;
    private int countMarginX;
    private int countMarginY;
    private int messageMarginY;

    public MessageDragShadow(View view, int itemCount) {
        Resources res = view.getResources();
        int orientation = res.getConfiguration().orientation;
        shadowWidth = view.getWidth();
        // Width follows the dragged view; height is a fixed dimension.
        shadowHeight = (int) res.getDimension(R.dimen.drag_items_shadow_height);

        if (background == null || this.orientation != orientation) {
            this.orientation = orientation;
            background = res.getDrawable(R.drawable.asus_ep_filemanage_select_move_bg);
            // Bounds use the width of the view present when the shared drawable is built.
            background.setBounds(0, 0, shadowWidth, shadowHeight);
            dragOffset = (int) res.getDimension(R.dimen.message_list_drag_offset);

            messagePaint = new TextPaint();
            float msgSize = res.getDimension(R.dimen.message_list_drag_message_font_size);
            messagePaint.setTextSize(msgSize);
            messagePaint.setTypeface(Typeface.DEFAULT_BOLD);
            messagePaint.setAntiAlias(true);
            messageRightMargin = res.getDimension(R.dimen.message_list_drag_message_right_margin);

            countPaint = new TextPaint();
            float countSize = res.getDimension(R.dimen.message_list_drag_count_font_size);
            countPaint.setTextSize(countSize);
            countPaint.setTypeface(Typeface.DEFAULT_BOLD);
            countPaint.setAntiAlias(true);
            // -1 is opaque white.
            countPaint.setColor(-1);
            countLeftMargin = res.getDimension(R.dimen.message_list_drag_count_left_margin);
        }

        Rect bounds = new Rect();
        // Counts of zero and one both use the singular string.
        if (itemCount <= 1) {
            message = res.getString(R.string.drag_items_one);
        } else {
            message = res.getString(R.string.drag_items_other);
        }

        messagePaint.getTextBounds(message, 0, message.length(), bounds);
        // Right-aligns the message: a width of 720, a text right bound of 200 and a margin of 24
        // give x = 496.
        messagePos = new PointF(shadowWidth - bounds.right - messageRightMargin, (shadowHeight - bounds.top) / 2);

        countText = Integer.toString(itemCount);
        countPaint.getTextBounds(countText, 0, countText.length(), bounds);
        countPos = new PointF(countLeftMargin, (shadowHeight - bounds.top) / 2);

        iconHeight = (int) res.getDimension(R.dimen.drag_items_hint_icon_height);
        iconWidth = (int) res.getDimension(R.dimen.drag_items_hint_icon_width);
        iconMarginX = (int) res.getDimension(R.dimen.drag_items_hint_icon_x_margin);
        iconMarginY = (int) res.getDimension(R.dimen.drag_items_hint_icon_y_margin);
        countMarginX = (int) res.getDimension(R.dimen.drag_items_hint_count_x_margin);
        countMarginY = (int) res.getDimension(R.dimen.drag_items_hint_count_y_margin);
        messageMarginY = (int) res.getDimension(R.dimen.drag_items_hint_message_y_margin);

        // Widens the icon for counts with more digits: 125 has three digits, so 2 * 13 = 26 pixels
        // are added.
        for (int i = 1; i < countText.length(); i++) {
            iconWidth += digitWidth;
        }

        hintIcon = FileListAdapter.createHintIcon(R.drawable.asus_ep_filemanage_select_move_n, iconWidth, iconHeight, view);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        // The count is drawn after the icon, so it appears on top of it.
        super.onDrawShadow(canvas);
        background.draw(canvas);
        canvas.drawText(message, messagePos.x, messageMarginY, messagePaint);
        canvas.drawBitmap(hintIcon, iconMarginX, iconMarginY, null);
        canvas.drawText(countText, countMarginX, countMarginY, countPaint);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(shadowWidth, shadowHeight);
        // The touch point sits dragOffset below the vertical centre, at shadowOffsetX across.
        outShadowTouchPoint.set(shadowOffsetX, (shadowHeight / 2) + dragOffset);
    }
}
