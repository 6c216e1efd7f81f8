/*
 * Caches a row's child views, found once at inflation, so ProgressAdapter reuses them through the
 * row's tag.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    TextView fileNameView;
    TextView storageTypeView;
    ImageView iconView;
    CircleProgressBar progressBar;
    TextView descriptionView;
    ImageButton cancelButton;
    ImageButton pauseOrResumeButton;
}
