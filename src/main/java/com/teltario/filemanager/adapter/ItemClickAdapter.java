package com.teltario.filemanager.adapter;

import android.widget.AdapterView;
import android.widget.ListAdapter;

/** A list adapter that handles the clicks on its own rows. */
public interface ItemClickAdapter extends ListAdapter, AdapterView.OnItemClickListener {
}
