/*
 * NavigationView that keeps the given insets listener and installs its own in its place, choosing
 * per dispatch by parent. Under a DrawerLayout with a display cutout, left and right system insets
 * become padding. Inside the LinearLayout with id edge_to_edge_bottomsheet, system insets are
 * consumed first. Otherwise insets pass through unchanged. With no listener stored, the superclass
 * handles them.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.teltario.filemanager.R;
import com.google.android.material.navigation.NavigationView;

public class FileManagerNavigationView extends NavigationView {
    /**
     * Null means the wrapper falls back to the superclass onApplyWindowInsets.
     */
    private View.OnApplyWindowInsetsListener insetsListener;

    public FileManagerNavigationView (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    private WindowInsets consumeSystemInsets (View view, WindowInsets insets) {
        // The listener sees the insets with system window insets consumed, so all four sides read
        // as 0.
        return insetsListener.onApplyWindowInsets (view, insets.consumeSystemWindowInsets ());
    }

    private WindowInsets padForInsets (View view, WindowInsets insets) {
        // Top and bottom padding are kept. For example, a left inset of 88 becomes a left padding
        // of 88, while the listener sees a left inset of 0.
        setPadding (
                insets.getSystemWindowInsetLeft (),
                getPaddingTop (),
                insets.getSystemWindowInsetRight (),
                getPaddingBottom ()
        );
        // The left and right insets are zeroed because padding now covers them, and the display
        // cutout is marked consumed.
        insets = insets.replaceSystemWindowInsets (
                0,
                insets.getSystemWindowInsetTop(),
                0,
                insets.getSystemWindowInsetBottom()
        ).consumeDisplayCutout();
        return insetsListener.onApplyWindowInsets (view, insets);
    }

    @Override
    public void setOnApplyWindowInsetsListener (OnApplyWindowInsetsListener listener) {
        // The wrapper is installed even for null and checks the field on every dispatch.
        this.insetsListener = listener;
        super.setOnApplyWindowInsetsListener (new View.OnApplyWindowInsetsListener () {
            @Override
            public WindowInsets onApplyWindowInsets (View view, WindowInsets insets) {
                if (insetsListener != null) {
                    if (insets.getDisplayCutout() != null &&
                            view.getParent () instanceof androidx.drawerlayout.widget.DrawerLayout) {
                        return padForInsets (view, insets);
                    }
                    else if (view.getParent() instanceof LinearLayout) {
                        // A LinearLayout parent with any other id gets the insets unchanged.
                        if (((LinearLayout)view.getParent()).getId() == R.id.edge_to_edge_bottomsheet)
                            return consumeSystemInsets(view, insets);
                        else
                            return insetsListener.onApplyWindowInsets(view, insets);
                    }
                    else {
                        return insetsListener.onApplyWindowInsets (view, insets);
                    }
                }
                else {
                    return FileManagerNavigationView.super.onApplyWindowInsets (insets);
                }
            }
        });
    }
}
