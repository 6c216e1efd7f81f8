package com.teltario.filemanager.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A tap on the item at a position of a RecyclerView. */
public interface ItemClickListener {
    void onItemClick(RecyclerView recyclerView, int position, View view);
}
