/*
 * A LinearLayout whose activated state is tied to its enabled state and copied to its checkable
 * children. A disabled layout cannot become activated, and each direct child implementing
 * Checkable is checked or unchecked to match.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import androidx.core.view.ViewGroupKt;

import java.util.Iterator;

public final class ActivateLinearLayout extends LinearLayout {
    public ActivateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setActivated(boolean activated) {
        // Example: calling setActivated(true) while the layout is disabled stores false and
        // unchecks the children.
        activated = activated && isEnabled();
        super.setActivated(activated);
        // Mirror the activated state onto checkable children.
        for (Iterator iterator = ViewGroupKt.getChildren(this).iterator(); iterator.hasNext();) {
            View child = (View) iterator.next();
            // Only direct children are visited, and children that are not Checkable are left
            // untouched, so checkable views nested deeper do not follow the state.
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(activated);
            }
        }
    }
}
