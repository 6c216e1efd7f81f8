/*
 * Wraps a RecyclerView adapter in a ConcatAdapter with header adapters before it and footer
 * adapters after it. It also shows or hides an optional empty view and those headers and footers
 * as the wrapped adapter's item count changes. setAdapter builds the concatenation and registers
 * dataObserver, and dataObserver, the add and remove methods and setEmptyView all end in
 * updateVisibility. setStickyHeader adds a decoration that draws a provider's view over the list.
 */
package com.teltario.filemanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewEx extends RecyclerView {

    private androidx.recyclerview.widget.ConcatAdapter wrapperAdapter;
    private Adapter rawAdapter;
    /**
     * Lists of HeaderItemAdapter instances, cast to Adapter when handed to the ConcatAdapter, so
     * list order is display order.
     */
    private ArrayList headers, footers;
    private View emptyView;

    public RecyclerViewEx(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawView(Canvas c, View header) {
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    /**
     * Puts child's bottom on header's top: with header top 30 and child height 50, child is drawn
     * from y = -20.
     */
    private void drawPinnedView(Canvas c, View child, View header) {
        c.save();
        c.translate(0, header.getTop() - child.getHeight());
        child.draw(c);
        c.restore();
    }

    public void addHeaderView(HeaderItemAdapter header) {
        if (headers == null) headers = new ArrayList();
        if (!headers.contains(header)) {
            headers.add(header);

            if (wrapperAdapter != null) {
                // The new header goes after the existing headers, which is just before the raw
                // adapter, since headers fill the ConcatAdapter's leading slots.
                int headerPos = headers.size() - 1;
                wrapperAdapter.addAdapter(headerPos, (Adapter) headers.get(headerPos));
            }
        }
        updateVisibility();
    }

    public void addFooterView(HeaderItemAdapter header) {
        if (footers == null) footers = new ArrayList();
        if (!footers.contains(header)) {
            footers.add(header);

            if (wrapperAdapter != null) {
                int headerPos = footers.size() - 1;
                wrapperAdapter.addAdapter((Adapter) footers.get(headerPos));
            }
        }
        updateVisibility();
    }

    public void removeHeaderView(HeaderItemAdapter header) {
        // Removal only happens once setAdapter has built the wrapper.
        if (wrapperAdapter != null && headers != null && headers.contains(header)) {
            int headerPos = headers.indexOf(header);
            wrapperAdapter.removeAdapter((Adapter) headers.remove(headerPos));
        }
        updateVisibility();
    }

    public View getEmptyView() {
        return emptyView;
    }

    public Adapter getRawAdapter() {
        return rawAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering first keeps a replaced adapter from still triggering updateVisibility.
        if (rawAdapter != null) rawAdapter.unregisterAdapterDataObserver(dataObserver);
        rawAdapter = adapter;
        List adapters = new ArrayList();
        adapters.add(adapter);
        // Headers are inserted at index 0 and footers appended, giving headers, raw adapter,
        // footers.
        if (headers != null) adapters.addAll(0, headers);
        if (footers != null) adapters.addAll(footers);
        wrapperAdapter = new androidx.recyclerview.widget.ConcatAdapter(adapters);
        super.setAdapter(wrapperAdapter);
        if (rawAdapter != null)
            rawAdapter.registerAdapterDataObserver(dataObserver);
    }

    public void setEmptyView(View v) {
        emptyView = v;
        updateVisibility();
    }

    /**
     * Moves and in-place range changes do not refresh visibility.
     */
    final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateVisibility();
        }
    };

    void updateVisibility() {
        // True when the raw adapter has at least one item; then the empty view is hidden and
        // headers and footers are set VISIBLE, otherwise the reverse. A null adapter counts as
        // empty.
        final boolean isempty = rawAdapter != null && rawAdapter.getItemCount() > 0;
        if (emptyView != null) {
            emptyView.setVisibility(isempty ? View.GONE : View.VISIBLE);
        }
        if (headers != null) {
            for (Adapter ha : (ArrayList<Adapter>) headers) {
                ((HeaderItemAdapter) ha).setVisibility(isempty ? View.VISIBLE : View.GONE);
            }
        }
        if (footers != null) {
            for (Adapter ha : (ArrayList<Adapter>) footers) {
                ((HeaderItemAdapter) ha).setVisibility(isempty ? View.VISIBLE : View.GONE);
            }
        }
    }

    // Draws the provider's view over the list once the first header has scrolled away.
    public void setStickyHeader(final StickyHeaderProvider stickyHeaderProvider) {
        RecyclerViewEx.this.addItemDecoration(new ItemDecoration() {
            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, State state) {
                super.onDrawOver(c, parent, state);
                if (headers == null || headers.size() < 2 || stickyHeaderProvider == null || stickyHeaderProvider.getStickyView() == null)
                    return;
                View headerOrig = parent.getLayoutManager().M(0);
                View header = stickyHeaderProvider.getStickyView();
                if (headerOrig.getVisibility() != VISIBLE) {
                    return;
                }
                final int firstVisiblePosition = parent.f0(parent.findChildViewUnder(
                        parent.getPaddingLeft(), parent.getPaddingTop()));
                // A result of -1 or 0 for the view under the top-left padding corner stops
                // drawing.
                if (firstVisiblePosition == -1) return;
                if (firstVisiblePosition < 1) return;

                int headerBottom = headerOrig.getBottom() + parent.getPaddingTop();
                View nextChild = findChildBelow(parent, headerBottom);
                final int nextElementPosition = parent.f0(nextChild);
                if (nextElementPosition == -1) return;
                View nextElement = nextChild;

                // If the provider's view is the child below headerBottom, it is drawn pinned
                // against that child's top; otherwise it is drawn at the canvas origin.
                if (header.equals(nextElement)) {
                    drawPinnedView(c, header, nextChild);
                } else {
                    drawView(c, header);
                }
            }
        });
    }

    /**
     * Returns the first child whose bottom passes headerBottom, or null; with bottoms 40 and 90
     * and headerBottom 60 it returns the second.
     */
    private View findChildBelow(RecyclerView parent, int headerBottom) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (child.getBottom() > headerBottom) {
                return child;
            }
        }
        return null;
    }

    public interface StickyHeaderProvider {
        View getStickyView();
    }
}
