/*
 * Backs a list of name rows, each with a check box, and keeps the checked rows in a map from
 * position to item. setItems replaces the whole list, toggle, selectAll and deselectAll change the
 * map, and getView draws each box from that map.
 */
package com.teltario.filemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltario.filemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The rows of the recycle bin or the hidden zone, each with a check box; checked rows by position. */
public class DisplayItemAdapter extends BaseAdapter {
    private final Context context;
    private List<? extends DisplayItem> items = new ArrayList<DisplayItem>();
    /**
     * Keyed by row position, so the map only has meaning for the current list; as a TreeMap it
     * gives the checked items in ascending row order.
     */
    private final TreeMap<Integer, DisplayItem> selected = new TreeMap<Integer, DisplayItem>();

    public DisplayItemAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<? extends DisplayItem> items) {
        this.items = items;
        // Old positions would point at the wrong rows of the new list, so checks are dropped with
        // each new list.
        selected.clear();
        notifyDataSetChanged();
    }

    public Map<Integer, DisplayItem> getSelectedItems() {
        // Hands out the live map rather than a copy, so changes made through it change which rows
        // draw as checked.
        return selected;
    }

    public void toggle(int position) {
        // remove returns null when the row was not checked, and that is the case in which it is
        // added; a checked row is simply removed.
        if (selected.remove(position) == null) {
            selected.put(position, items.get(position));
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            selected.put(i, items.get(i));
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        selected.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.file_list_item, parent, false);
        ((TextView) view.findViewById(R.id.file_list_item_name)).setText(items.get(position).getName());
        ((CheckBox) view.findViewById(R.id.file_list_item_check)).setChecked(selected.containsKey(position));
        return view;
    }
}
