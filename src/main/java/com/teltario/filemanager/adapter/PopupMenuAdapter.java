/*
 * ArrayAdapter of strings for a popup menu. Each row shows its text, and the icon is visible only
 * when the row's position appears in checkedPositions. setCheckedPositions must be called before
 * any row is drawn, because getView loops over that list straight away.
 */
package com.teltario.filemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuAdapter extends ArrayAdapter<String> {

    /**
     * Kept by reference, so changes the caller makes show up on the next redraw.
     */
    ArrayList<Integer> checkedPositions;

    public PopupMenuAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    public void setCheckedPositions(ArrayList<Integer> checkedPositions){
        this.checkedPositions = checkedPositions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);
        boolean isCheckedItem = false;

        // Linear scan; the list is expected to be short, and duplicate entries are harmless.
        for (int i = 0; i < checkedPositions.size(); i++) {
            // The Integer is unboxed against the int position, so values are compared, not
            // references.
            if(checkedPositions.get(i) == position){
                isCheckedItem = true;
                break;
            }
        }

        // Inflated against the parent without attaching, and reused when the list recycles rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.popup_menu_item_layout, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.title);
        textView.setText(item);

        ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);
        if(isCheckedItem){
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
