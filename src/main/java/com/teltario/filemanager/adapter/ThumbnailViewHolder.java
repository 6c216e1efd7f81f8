/*
 * Holds a thumbnail row's image view and the border view that ThumbnailAdapter shows on the
 * selected row; both are looked up once, at construction.
 */
package com.teltario.filemanager.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.teltario.filemanager.R;

public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public View border;

    public ThumbnailViewHolder(View itemView) {
        super(itemView);

        icon = (ImageView) itemView.findViewById(R.id.item_icon);
        border = itemView.findViewById(R.id.item_border);
    }

}
