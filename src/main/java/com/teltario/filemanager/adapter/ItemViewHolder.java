/*
 * Holds one grid cell's container, round progress bar and name views, plus the adapter that
 * created it, so getView can reuse them without looking them up again.
 */
package com.teltario.filemanager.adapter;

import android.view.View;
import android.widget.TextView;

import com.teltario.filemanager.ui.RoundProgressBar;

/**
 * Box for the list item views.
 * 
 */
class ItemViewHolder 
{

    final StorageGridAdapter adapter;

    ItemViewHolder(StorageGridAdapter a) {
        adapter = a;
    }

    View container;
    RoundProgressBar progressBar;
    TextView nameView;

}
