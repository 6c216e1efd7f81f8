/*
 * A Toolbar that copies every title it is given to its parent CollapsingToolbarLayout. The parent
 * is looked up on the first setTitle and cached. If the parent is not a CollapsingToolbarLayout,
 * setTitle throws IllegalStateException, so the toolbar must already sit inside one when a title
 * is set.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class BigTitleToolbar extends Toolbar {
    public static final Companion Companion = new Companion(null);
    /**
     * Filled by findCollapsingToolbarLayout and never cleared, so the first parent found keeps
     * receiving titles.
     */
    private CollapsingToolbarLayout collapsingToolbarLayout;

    public BigTitleToolbar(Context context, AttributeSet attrs) {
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
    public CharSequence getTitle() {
        return super.getTitle();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The toolbar's own title is set before the lookup, so it is already stored when the
        // lookup throws.
        super.setTitle(title);
        findCollapsingToolbarLayout();
        CollapsingToolbarLayout collapsingLayout = collapsingToolbarLayout;
        if (collapsingLayout != null) {
            collapsingLayout.setTitle(title);
        }
    }

    private final void findCollapsingToolbarLayout() {
        // After the first successful lookup the parent is not checked again.
        if (collapsingToolbarLayout != null) {
            return;
        }

        ViewParent parent = getParent();
        if (parent instanceof CollapsingToolbarLayout) {
            collapsingToolbarLayout = (CollapsingToolbarLayout) parent;
            return;
        }

        throw new IllegalStateException("You need to put BigTitleToolbar inside a CollapsingToolbarLayout or you should use Toolbar instead");
    }


}
