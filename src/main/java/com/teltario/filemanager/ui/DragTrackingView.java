/*
 * Zero-sized view that, when DragDropSupport.isSupported() holds at construction, hands each drag
 * event it receives to DragStateTracker.handleDragEvent with its context.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;

import dragdrop.DragStateTracker;

public class DragTrackingView extends View {
    public DragTrackingView (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public DragTrackingView (Context context, AttributeSet attrs, int defStyle) {
        this (context, attrs, defStyle, 0);
    }

    public DragTrackingView (Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super (context, attrs, defStyle, defStyleRes);
        // The check runs once; if it fails, no listener is set and the view ignores drags.
        if (DragDropSupport.isSupported ())
            setOnDragListener ((v, event) -> handleDrag (v, event));
    }

    /**
     * Drag starts with no local state get false, so the view gets no further events for that drag.
     */
    private static boolean handleDrag (View view, DragEvent event) {
        DragStateTracker.handleDragEvent (view.getContext (), event);
        // Tell the system we want to track if anything is dragging.
        return (event.getAction() == DragEvent.ACTION_DRAG_STARTED) && (event.getLocalState () != null);
    }

    @Override
    protected void onMeasure (int width, int height) {
        // Always measures 0 by 0, whatever the specs, so it takes no space in the layout.
        setMeasuredDimension (0, 0);
    }
}
