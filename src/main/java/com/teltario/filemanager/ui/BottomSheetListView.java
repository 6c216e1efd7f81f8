/*
 * A ListView that claims every touch gesture for itself and decides per event whether ancestors
 * may take it. isAtListEdge reports whether the list has items and is scrolled away from its very
 * top. While that holds, onTouchEvent stops ancestors from intercepting, so the list scrolls. At
 * the top, ancestors may still take the gesture.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAtListEdge(AbsListView listView){
        boolean notAtTop = false;
        boolean atBottom = false;
        // A null or empty list returns false. Because atBottom requires notAtTop, the result
        // equals notAtTop: false only when item 0 is first visible with its top at 0.
        if (listView != null && listView.getChildCount() > 0) {
            notAtTop = !(listView.getFirstVisiblePosition() == 0
                    && listView.getChildAt(0).getTop() == 0);

            atBottom = notAtTop && listView.getLastVisiblePosition() ==
                    listView.getChildCount();
        }
        return notAtTop || atBottom;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event routes all touches to this list's onTouchEvent instead of its
        // item views.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAtListEdge(this)) {
            // The request travels up through all ancestors and applies to the current gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }
}
