/*
 * Caches one row's views and its current position for AllFilesAdapter. Each holder creates one
 * AllFilesCheckListener and reuses it on every rebind.
 */
package com.teltario.filemanager.adapter;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

class AllFilesViewHolder {
    RelativeLayout row;
    CheckBox checkBox;
    TextView name;
    ImageView icon;
    ProgressBar progressBar;
    TextView percentage;
    TextView sizes;

    public CompoundButton.OnCheckedChangeListener checkListener;
    int position;
    final AllFilesAdapter owner;

    AllFilesViewHolder(AllFilesAdapter owner) {
        this.owner = owner;
        checkListener = new AllFilesCheckListener(this);
    }

    /**
     * The position is stored before the listener is attached. checkBox is null until getView fills
     * it in, which is why it is checked.
     */
    public void bindPosition(int position) {
        this.position = position;
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(checkListener);
        }
    }

}
