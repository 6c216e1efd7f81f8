/*
 * Transparent overlay that draws a translucent line from a start point to an end point, with a
 * disc of circleRadius centred on the end point. setLine sets both ends, setCenter moves only the
 * end so the line stretches from the fixed start, and drawing happens only while the line is
 * flagged visible.
 */
package com.teltario.filemanager.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class LoupeView extends FrameLayout {
    private Paint linePaint, ringPaint;
    private float startX, startY, endX, endY;
    /**
     * Holds 7 only until the constructor converts 7 dp to pixels.
     */
    private int circleRadius = 7;
    private boolean lineVisible = false;
    private Context context;

    public LoupeView(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);
        linePaint = new Paint();
        linePaint.setColor(Color.rgb(0x02, 0xc0, 0xfe));
        // Color.rgb yields a fully opaque colour, so the alpha has to be set after setColor or it
        // would be lost.
        linePaint.setAlpha(89);
        // A null DisplayMetrics makes dpToPx fall back to the context's display metrics.
        linePaint.setStrokeWidth(dpToPx(2,(DisplayMetrics) null));
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.FILL);

        ringPaint = new Paint();
        ringPaint.setColor(Color.rgb(0x02, 0xc0, 0xfe));
        ringPaint.setAlpha(89);
        ringPaint.setStrokeWidth(dpToPx(2,(DisplayMetrics) null));
        ringPaint.setAlpha(89);
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        ringPaint.setStyle(Paint.Style.FILL);
        circleRadius = dpToPx(7,(DisplayMetrics) null);
    }

    private boolean isLineVisible() {
        return lineVisible;
    }

    /**
     * TypedValue.applyDimension scales dp by the display density, and the cast drops the fraction,
     * so 7 dp at density 2.625 gives 18 pixels.
     */
    protected int dpToPx(int dp, DisplayMetrics displayMetrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                (displayMetrics == null) ? context.getResources()
                        .getDisplayMetrics() : displayMetrics);
    }

    public void setCenter(float X, float Y) {
        endX = X;
        endY = Y;
        // Schedules a redraw on the next animation frame instead of drawing at once.
        postInvalidateOnAnimation();
    }

    public void setLine(float sX, float sY, float eX, float eY) {
        startX = sX;
        startY = sY;
        endX = eX;
        endY = eY;
        postInvalidateOnAnimation();
    }

    // Clear the Path/Ring
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (isLineVisible()) {
            canvas.save();
            canvas.drawLine(startX, startY, endX, endY, linePaint);
            // The disc area is cleared with CLEAR before the translucent disc is painted, so the
            // line does not show through under it.
            PorterDuffXfermode colorMode = new PorterDuffXfermode(
                    PorterDuff.Mode.CLEAR);
            linePaint.setXfermode(colorMode);
            canvas.drawCircle(endX, endY, circleRadius, linePaint);
            // The transfer mode is reset because linePaint is reused for the line on the next
            // draw.
            linePaint.setXfermode(null);
            canvas.drawCircle(endX, endY, circleRadius, ringPaint);
            canvas.restore();
        }
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    /**
     * No invalidate follows, so a change shows only at the next redraw.
     */
    public void setLineVisible(boolean lineVisible) {
        this.lineVisible = lineVisible;
    }
}
