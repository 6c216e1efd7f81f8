/*
 * Bottom button bar that defers W0 and Y0 until it is laid out, with the same flags, posted
 * runnables and Q0 reporting as the app bar. After each layout it also hands its behavior a value
 * taken from the root window insets. A pending request is replayed in onLayout with animation off.
 * Any new call cancels the opposite flag and posted runnables.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.teltario.commonresx.widget.AsusResxBottomButtonBar;

public class FileManagerBottomButtonBar extends AsusResxBottomButtonBar {
    /**
     * Mutually exclusive: each of W0 and Y0 clears the other flag.
     */
    private boolean pendingHide, pendingShow;

    private void hideDeferred () {
        Y0 (false);
    }

    private final Runnable hideRunnable = () -> hideDeferred ();

    private void showDeferred () {
        W0 (false);
    }

    private final Runnable showRunnable = () -> showDeferred ();

    public FileManagerBottomButtonBar (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    private void cancelDeferred () {
        removeCallbacks (hideRunnable);
        removeCallbacks (showRunnable);
    }

    @Override
    public boolean Q0 () {
        // A pending W0 reports false and a pending Y0 reports true before the superclass is asked.
        if (pendingShow) return false;
        return pendingHide || super.Q0 ();
    }

    // Until the bar is laid out, the call is remembered and repeated on layout.
    @Override
    public void W0 (boolean animate) {
        cancelDeferred ();
        // Before the first layout pass, only the flag is set and the superclass is not called.
        if (isLaidOut ()) {
            pendingShow = false;
            super.W0 (animate);
        }
        else {
            pendingShow = true;
        }
        pendingHide = false;
    }

    // Until the bar is laid out, the call is remembered and repeated on layout.
    @Override
    public void Y0 (boolean animate) {
        cancelDeferred ();
        if (isLaidOut ()) {
            pendingHide = false;
            super.Y0 (animate);
        }
        else {
            pendingHide = true;
        }
        pendingShow = false;
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        super.onLayout (changed, l, t, r, b);
        // If the bar is not yet reported laid out inside this pass, the replay is posted. The
        // runnable re-enters Y0, which defers again if it is still not laid out.
        if (pendingHide) {
            if (isLaidOut ()) {
                Y0 (false);
            }
            else {
                cancelDeferred ();
                post (hideRunnable);
            }
        }
        if (pendingShow) {
            if (isLaidOut ()) {
                W0 (false);
            }
            else {
                cancelDeferred ();
                post (showRunnable);
            }
        }
        // Runs on every laid-out pass after any replay, so the behavior gets the current insets.
        // It is skipped when no root insets are available.
        if (isLaidOut ()) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets (FileManagerBottomButtonBar.this);
            if (insets != null) {
                getBehavior ().M (FileManagerBottomButtonBar.this, insets.f (WindowInsetsCompat.Type.d ()).d);
            }
        }
    }
}
