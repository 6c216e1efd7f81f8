/*
 * Caches the four views of one album-picker row so the adapter can reuse them without repeated
 * lookups.
 */
package com.teltario.filemanager.dialog;

import android.widget.ImageView;
import android.widget.TextView;

class AlbumEntryHolder {
    ImageView thumbnail;
    final AlbumPickerAdapter owner;
    TextView photoCount;
    ImageView selectionIcon;
    TextView title;

    AlbumEntryHolder(AlbumPickerAdapter owner) {
        super();
        this.owner = owner;
    }
}
