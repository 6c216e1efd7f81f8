/*
 * A ProgressBar that keeps its progress inverted in the superclass and adds a rounded progress
 * layer of its own. The public setters store max minus value and getProgress converts back, so
 * callers see normal values. During state restore the value is passed through unchanged, because
 * the saved value is already stored in inverted form. setProgressDrawable mutates the drawable,
 * reads a corner radius from its background layer, and appends a tinted ScaleDrawable built from
 * that radius as the layer with the progress id.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import db.g_2;

import n7.k_2;

import shape.ProgressCornerSize;
import shape.ProgressCornerTreatment;
import shape.ProgressEdgeTreatment;

public final class AiColorfulProgressBar extends ProgressBar {
    public static final Companion Companion = new Companion(null);
    /**
     * True only while onRestoreInstanceState runs; setProgress reads it to skip the inversion.
     */
    private boolean restoringState;

    public AiColorfulProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Progress is stored inverted; the added layer is drawn from the end.
    @Override
    public int getProgress() {
        // Example: with max 100, setProgress(30) stores 70, and this returns 100 - 70 = 30.
        return getMax() - super.getProgress();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        restoringState = true;
        super.onRestoreInstanceState(state);
        restoringState = false;
    }

    @Override
    public void setProgress(int value) {
        if (!restoringState) {
            // Restore hands back the inverted value that was saved. Inverting it again would turn
            // a stored 70 back into 30.
            value = getMax() - value;
        }
        super.setProgress(value);
    }

    @Override
    public void setProgress(int value, boolean animate) {
        // This overload inverts without checking restoringState.
        super.setProgress(getMax() - value, animate);
    }

    @Override
    public void setProgressDrawable(Drawable drawable) {
        if (drawable != null) {
            // The drawable is mutated so that the layer appended below does not affect other users
            // of the same drawable resource.
            drawable = drawable.mutate();
        } else {
            drawable = null;
        }
        super.setProgressDrawable(drawable);
        float cornerRadius = resolveCornerRadius(drawable);
        // Runs after the superclass has taken the drawable, using the radius taken from its
        // background layer.
        applyProgressLayer(drawable, cornerRadius);
    }

    private final void applyProgressLayer(Drawable drawable, float cornerRadius) {
        if (drawable instanceof LayerDrawable) {
            // The scale factors of 1.0 let the superclass's level updates shrink this layer fully
            // with the stored progress. Its tint is copied from the current progress tint list.
            ScaleDrawable progressLayer = new ScaleDrawable(createShapeAppearance(cornerRadius), 8388725, 1.0F, 1.0F);
            progressLayer.setTintList(getProgressTintList());
            // The layer drawable becomes the callback, so invalidations from the new layer reach
            // the drawable the view draws.
            progressLayer.setCallback((Drawable.Callback) drawable);
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int layerIndex = layerDrawable.addLayer(progressLayer);
            // The appended layer gets the progress id, so it is the layer that receives the
            // progress level.
            layerDrawable.setId(layerIndex, android.R.id.progress);
        }
    }

    /**
     * Returns 0 unless the drawable is a LayerDrawable whose background layer is a
     * GradientDrawable.
     */
    private final float resolveCornerRadius(Drawable drawable) {
        LayerDrawable layerDrawable;
        float cornerRadius;
        cornerRadius = 0.0F;
        layerDrawable = null;
        if (drawable instanceof LayerDrawable) layerDrawable = (LayerDrawable) drawable;

        if (layerDrawable != null) {
            Drawable background = layerDrawable.findDrawableByLayerId(android.R.id.background);
            GradientDrawable gradientDrawable = null;
            if (background instanceof GradientDrawable) gradientDrawable = (GradientDrawable) background;

            if (gradientDrawable != null) {
                // The radius is capped at half the intrinsic height. Example: a corner radius of
                // 20 on a background 8 high gives 4.
                float radius = Math.min(gradientDrawable.getCornerRadius(), (float) gradientDrawable.getIntrinsicHeight() / 2.0F);
                cornerRadius = radius;
            }
        }
        return cornerRadius;
    }

    private final n7.g_2 createShapeAppearance(float cornerRadius) {
        // The model is configured with ProgressCornerTreatment, ProgressEdgeTreatment and a
        // ProgressCornerSize, all based on the same cornerRadius.
        k_2 model = new k_2().v().B(new ProgressCornerTreatment()).r(new ProgressEdgeTreatment()).o(cornerRadius).y(new ProgressCornerSize(cornerRadius)).m();
        return new n7.g_2(model);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }

    }
}
