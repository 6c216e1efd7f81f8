/*
 * Caches one preview row's container, icon, name and size views; owner links back to the
 * UnzipPreviewAdapter that built it.
 */
package com.teltario.filemanager.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class UnzipPreviewHolder {

    View container;
    ImageView icon;
	TextView name;
	TextView size;

    final UnzipPreviewAdapter owner;

    UnzipPreviewHolder(UnzipPreviewAdapter adapter) {
        this.owner = adapter;
    }
}
