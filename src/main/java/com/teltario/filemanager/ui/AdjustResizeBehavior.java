/*
 * A scrolling-view behavior for content under an AppBarLayout that can be told to leave room for
 * the soft keyboard. When setAdjustForInsets(true) has been called, onMeasureChild shrinks the
 * parent's height spec by the IME bottom inset before the normal measurement. Otherwise it
 * measures exactly like AppBarLayout.ScrollingViewBehavior.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

public class AdjustResizeBehavior extends AppBarLayout.ScrollingViewBehavior {
    /**
     * False by default, so the behavior matches its superclass until a caller turns it on.
     */
    private boolean adjustForInsets = false;

    public AdjustResizeBehavior(Context context, AttributeSet set) {
        super(context, set);
    }

    public void setAdjustForInsets(boolean adjustForInsets) {
        this.adjustForInsets = adjustForInsets;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if (adjustForInsets) {
            // Shrink the available height by the bottom window inset.
            int bottomInset = 0;
            // This is null before any insets have been dispatched, and then nothing is subtracted.
            WindowInsetsCompat insets = parent.getLastWindowInsets();
            if (insets != null) {
                // Only the IME inset type is read, so system bars do not reduce the height here.
                int type = WindowInsetsCompat.Type.ime();
                bottomInset = insets.getInsets(type).bottom;
            }
            // The measure mode is kept and only the size changes. Example: a height spec of 2000
            // with an IME bottom inset of 800 becomes 1200 in the same mode.
            parentHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    View.MeasureSpec.getSize(parentHeightMeasureSpec) - bottomInset,
                    View.MeasureSpec.getMode(parentHeightMeasureSpec)
            );
        }
        return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }
}
