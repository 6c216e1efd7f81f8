/*
 * Coordinator behavior that keeps its child's bottom margin equal to the tallest qualifying
 * BottomAppBar among the child's dependencies. i adds every BottomAppBar as a dependency. When l
 * is called for a BottomAppBar, it rescans the whole list from parent.r(child) rather than reading
 * only the bar that changed. Calls for any other dependency type go to the superclass.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.teltario.commonresx.widget.AsusResxScrollingViewBehavior;
import com.google.android.material.bottomappbar.BottomAppBar;

import java.util.List;

public class DoNotOverlapBottomButtonBarBehavior extends AsusResxScrollingViewBehavior {
    public DoNotOverlapBottomButtonBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null child is ignored. The layout params must be MarginLayoutParams, and requestLayout
     * lets the new margin take effect.
     */
    private void setBottomMargin(View child, int bottom) {
        if (child != null) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            ((ViewGroup.MarginLayoutParams)params).bottomMargin = bottom;
            child.requestLayout();
        }
    }

    // Any BottomAppBar is a dependency, besides the default ones.
    @Override
    public boolean i(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof BottomAppBar) {
            return true;
        }
        return super.i(parent, child, dependency);
    }

    // Sets the bottom margin to the tallest BottomAppBar dependency whose Q0() holds.
    @Override
    public boolean l(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof BottomAppBar) {
            final List<View> dependencies = (List<View>) parent.r(child);
            // Starting at 0 means the margin is cleared when no bar passes the check below.
            int maxBottom = 0;
            for (View dep : dependencies) {
                // For the FileManager bars, Q0 is true while a Y0 is pending and false while a W0
                // is pending. For example, bars of heights 120 and 80 that both pass give a margin
                // of 120.
                if (dep instanceof BottomAppBar && ((BottomAppBar)dep).Q0()) {
                    maxBottom = Math.max(maxBottom, dep.getHeight());
                }
            }
            setBottomMargin(child, maxBottom);
            return true;
        }
        return super.l(parent, child, dependency);
    }
}
