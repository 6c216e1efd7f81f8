/*
 * Draws a circular gauge: a full background ring, then an arc for progress over max that starts at
 * the top, then an icon and a "used / total" line stacked as one block centred in the ring. Each
 * setter stores its value and invalidates, so every change redraws. initialize clears progress,
 * icon and text for a new bind; max keeps its last value.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.teltario.filemanager.R;

/**
 * A ring filled clockwise from the top by progress / max, with an icon in its middle and the
 * "used / total" text under the icon.
 */
public class RoundProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int max = 100;
    private int progress;
    private Bitmap bitmap;
    private String usedText;
    private String totalText;
    private boolean showText = true;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both paints share one stroke width, so the progress arc lies exactly over the background
        // ring.
        float stroke = getResources().getDimension(R.dimen.round_progress_bar_stroke_width);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.round_progress_bar_ring));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        // Round caps extend each end of the arc by half the stroke width past its sweep.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.round_progress_bar_progress));
        // Centred alignment makes drawText's x the middle of the text, so passing cx centres it.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimension(R.dimen.round_progress_bar_text_size));
        textPaint.setColor(ContextCompat.getColor(context, R.color.round_progress_bar_text));
    }

    /** Clears the bar for a new bind; the text shows only when showText is set. */
    public void initialize(Context context, boolean showText) {
        this.showText = showText;
        progress = 0;
        bitmap = null;
        usedText = null;
        totalText = null;
        invalidate();
    }

    public void setMax(int max) {
        // A max of zero or less hides the progress arc in onDraw.
        this.max = max;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setUsedText(String usedText) {
        this.usedText = usedText;
        invalidate();
    }

    public void setTotalText(String totalText) {
        this.totalText = totalText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting half the stroke keeps the ring inside the view: a 200x160 view with a 10px
        // stroke gives centre (100, 80) and radius 75.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth() / 2f;
        // A view too small for the stroke draws nothing.
        if (radius <= 0) {
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        if (max > 0 && progress > 0) {
            // -90 degrees is the top. The sweep is capped at max, so overfull progress shows a
            // full ring: progress 30 of max 120 sweeps 90 degrees, from the top to the right.
            canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, false, progressPaint);
        }
        // The line shows when either string is set; a missing one prints as empty, as in "2 GB /
        // ".
        boolean text = showText && (usedText != null || totalText != null);
        float textHeight = text ? textPaint.getTextSize() : 0;
        if (bitmap != null) {
            // The icon and the text line count as one block of icon height plus text height
            // centred on cy, so the icon's top sits half that block above the centre.
            canvas.drawBitmap(bitmap, cx - bitmap.getWidth() / 2f,
                    cy - (bitmap.getHeight() + textHeight) / 2f, null);
        }
        if (text) {
            float iconHeight = bitmap != null ? bitmap.getHeight() : 0;
            // The y passed is the baseline, placed at the block's bottom: with cy 80, a 48px icon
            // and 30px text, the icon spans 41 to 89 and the baseline is 119.
            canvas.drawText((usedText != null ? usedText : "") + " / " + (totalText != null ? totalText : ""),
                    cx, cy + (iconHeight + textHeight) / 2f, textPaint);
        }
    }
}
