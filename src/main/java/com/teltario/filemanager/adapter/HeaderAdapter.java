package com.teltario.filemanager.adapter;

import android.widget.ListView;

/**
 * An adapter whose rows start with a header view of the list it is bound to (ListChangeCallback).
 */
public interface HeaderAdapter {
    public void setListView(ListView listView);
}
