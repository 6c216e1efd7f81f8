/*
 * BottomAppBar whose W0 and Y0 overrides record the call in pendingShow or pendingHide while the
 * bar has not been laid out. onLayout then replays the call with animation off. Each call clears
 * the opposite flag and cancels posted runnables, so only the latest request survives. Q0 reports
 * a pending request before falling back to the superclass.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomappbar.BottomAppBar;

public class FileManagerBottomAppBar extends BottomAppBar {
    /**
     * At most one is true at a time, since W0 and Y0 each clear the other.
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

    public FileManagerBottomAppBar (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    private void cancelDeferred () {
        // Both runnables are removed, so an older posted replay cannot run after a newer call.
        removeCallbacks (hideRunnable);
        removeCallbacks (showRunnable);
    }

    @Override
    public boolean Q0 () {
        // A pending W0 gives false and a pending Y0 gives true, so a behavior sizing around this
        // bar sees the requested state early.
        if (pendingShow) return false;
        return pendingHide || super.Q0 ();
    }

    // Until the bar is laid out, the call is remembered and repeated on layout.
    @Override
    public void W0 (boolean animate) {
        cancelDeferred ();
        // isLaidOut is false until the first layout pass has completed.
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
        // Y0 clears pendingHide once it runs laid out. If the bar still does not report laid out
        // here, the replay is posted to run after this pass and retries on the next layout if
        // needed.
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
    }
}
