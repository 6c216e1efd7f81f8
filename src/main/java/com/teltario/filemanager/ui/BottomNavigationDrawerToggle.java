/*
 * Shows a NavigationView inside a bottom sheet dialog and reports show, dismiss and sheet-state
 * changes to an optional DrawerListener. A fresh dialog is built on each show. The dismiss handler
 * clears the field only if the dismissed dialog is still the current one, and a lifecycle observer
 * detaches the navigation view from its parent in e, so the same view can be placed into the next
 * dialog.
 */
package com.teltario.filemanager.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.teltario.filemanager.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;

import util.ViewUtils;

public class BottomNavigationDrawerToggle {

    private final NavigationView navigationView;
    /**
     * Null before the first show and after the current dialog is dismissed.
     */
    private BottomSheetDialog bottomSheet;

    public interface DrawerListener {

        void onShown(View view);

        void onDismissed(View view);

        void onStateChanged(int state);
    }

    /**
     * May be null; each notify method then does nothing.
     */
    private DrawerListener listener;

    public BottomNavigationDrawerToggle(NavigationView navigationView) {
        this.navigationView = navigationView;
    }

    private void notifyDismissed(View bottomSheet) {
        if (this.listener != null) {
            this.listener.onDismissed(bottomSheet);
        }
    }

    private void notifyShown(View bottomSheet) {
        if (this.listener != null) {
            this.listener.onShown(bottomSheet);
        }
    }

    private void notifyStateChanged(int state) {
        if (this.listener != null) {
            this.listener.onStateChanged(state);
        }
    }

    private void createBottomSheet() {
        bottomSheet = new BottomSheetDialog(navigationView.getContext());
        // A view that already has a parent cannot be added to another one, so this relies on the
        // observer below having detached navigationView from the previous dialog.
        bottomSheet.setContentView(navigationView);
        final View bottomSheetLy = bottomSheet.e().k(R.id.design_bottom_sheet);
        final BottomSheetBehavior bsb = BottomSheetBehavior.from(bottomSheetLy);

        bsb.K0(h1.b_2.c(ViewUtils.getScreenHeight(bottomSheetLy)));

        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                notifyShown(navigationView);
            }
        });

        bottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                notifyDismissed(navigationView);
                // The hash code check keeps a newer dialog reference. If show was called again
                // before an older dialog's dismiss arrives, that older dismiss leaves the field
                // alone.
                if (bottomSheet != null &&
                        bottomSheet.hashCode() == dialogInterface.hashCode()) {
                    bottomSheet = null;
                }
            }
        });

        bottomSheet.getLifecycle().a(new DefaultLifecycleObserver() {
            @Override
            public void e(LifecycleOwner owner) {
                // Without this removal, the next setContentView would fail because navigationView
                // would still belong to the old dialog's hierarchy.
                if (navigationView.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) navigationView.getParent();
                    parent.removeView(navigationView);
                }
            }
        });

        bsb.Y(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Forwards the raw BottomSheetBehavior state constant unchanged.
                notifyStateChanged(newState);
            }
        });
    }

    /**
     * Does nothing when no sheet exists.
     */
    public void dismiss() {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    public boolean isShowing() {
        return bottomSheet != null && bottomSheet.isShowing();
    }

    public void show() {
        // A new dialog is built on every call without checking isShowing, so callers can check
        // isShowing first.
        createBottomSheet();
        bottomSheet.show();
    }
    /**
     * Set a drawer listener for navigation interface.
     */
    public void setListener(DrawerListener listener) {
        this.listener = listener;
    }
}
