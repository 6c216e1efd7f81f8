/*
 * Holds one PhotoPickerAdapter row's container, icon and position, together with the owning
 * adapter.
 */
package com.teltario.filemanager.dialog;

import android.view.ViewGroup;
import android.widget.ImageView;

class ViewHolder {
    final PhotoPickerAdapter owner;
    ViewGroup container;
    ImageView icon;
    int position;
    ViewHolder(PhotoPickerAdapter owner)
    {
        this.owner = owner;
    }
}
