/*
 * Holds the views of one file-list row (root, icon, name and radio button) together with the
 * FileListAdapter passed in when the holder is built.
 */
package com.teltario.filemanager.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltario.filemanager.adapter.FileListAdapter;

public final class FileItemViewHolder
{
    final FileListAdapter owner;
    View rootView;
    ImageView iconView;
    TextView nameView;
    RadioButton radioButton;

    public FileItemViewHolder(FileListAdapter fileListAdapter)
    {
        owner = fileListAdapter;
    }
}
