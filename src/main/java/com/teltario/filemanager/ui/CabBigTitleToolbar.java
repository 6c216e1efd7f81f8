/*
 * Extends BigTitleToolbar with a contextual action mode that has its own title and navigation
 * icon. Normal and contextual titles and icons are kept in separate fields, and only the pair for
 * the current mode reaches the superclass. Calling setCabMode switches which title is shown.
 * setCabNavigationIconUpdating decides which icon slot the following setNavigationIcon calls fill.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CabBigTitleToolbar extends BigTitleToolbar {

    private Drawable normalNavigationIcon;
    private Drawable cabNavigationIcon;
    private CharSequence normalTitle = "";
    private CharSequence cabTitle = "";
    private boolean cabMode;
    /**
     * While true, setNavigationIcon stores into the contextual slot instead of the normal one.
     */
    private boolean updatingNavigationIcon;

    public static final Companion Companion = new Companion(null);

    public CabBigTitleToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

    @Override
    public void setTitle(CharSequence title) {
        // The normal title is recorded even in contextual mode, so it can be restored when the
        // mode ends.
        normalTitle = title;
        if (!cabMode) {
            super.setTitle(title);
        }
    }

    public final void setCabNavigationIconUpdating(boolean updating) {
        // Callers must set this back to false afterwards, or later icon changes keep landing in
        // the contextual slot.
        updatingNavigationIcon = updating;
    }

    @Override
    public void setNavigationIcon(Drawable icon) {
        if (updatingNavigationIcon) {
            cabNavigationIcon = icon;
        } else {
            normalNavigationIcon = icon;
        }

        // The icon shown always matches the current mode. Example: setting the contextual icon in
        // normal mode stores it but leaves the normal icon visible.
        if (cabMode) {
            super.setNavigationIcon(cabNavigationIcon);
        } else {
            super.setNavigationIcon(normalNavigationIcon);
        }
    }

    public final void setCabMode(boolean mode) {
        cabMode = mode;
        if (mode) {
            setCabTitle(cabTitle);
        } else {
            // Re-sends the stored normal title through setTitle, which passes it to the superclass
            // because cabMode is now false.
            setTitle(normalTitle);
        }
    }

    public final void setCabTitle(CharSequence title) {
        cabTitle = title;
        if (cabMode) {
            // The superclass also mirrors this title to the CollapsingToolbarLayout.
            super.setTitle(title);
        }
    }
}
