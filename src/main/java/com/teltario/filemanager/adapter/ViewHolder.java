/*
 * Caches references to the child views of one file list row, plus the row's view type, for the
 * enclosing FileListAdapter so they need not be looked up again.
 */
package com.teltario.filemanager.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder {
    final FileListAdapter outer;
    int viewType;
    View rootView;
    RelativeLayout contentLayout;
    ImageView icon;
    CheckBox checkBox;
    LinearLayout infoLayout;
    TextView nameText;
    TextView extraText;
    TextView dateText;
    TextView typeText;
    TextView sizeText;
    ImageView thumbnail;
    ImageView statusIcon;
    ImageView flagIcon;

    ViewHolder(FileListAdapter outerAdapter) {
        outer = outerAdapter;
    }
}
