package com.teltario.filemanager.adapter;

import android.widget.AdapterView;
import android.widget.ListAdapter;

/** A list adapter that handles the clicks and long clicks on its own rows. */
public interface ItemClickLongClickAdapter extends ListAdapter, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
}
