/*
 * Updates a round progress bar on each animation frame, treating the animated float as a used byte
 * count and showing it as formatted text and as progress against the bar's maximum.
 */
package com.teltario.filemanager.adapter;

import android.animation.ValueAnimator;

import com.teltario.filemanager.ui.RoundProgressBar;
import com.teltario.filemanager.utility.FileSizeFormatter;

class StorageProgressUpdater implements ValueAnimator.AnimatorUpdateListener {

    final StorageGridAdapter adapter;
    final RoundProgressBar progressBar;
    final long totalBytes;

    StorageProgressUpdater(StorageGridAdapter a, RoundProgressBar pb, long total) {
        adapter = a;
        progressBar = pb;
        totalBytes = total;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        String usedText = FileSizeFormatter.formatSize(progressBar.getContext(), value,
                2);
        progressBar.setUsedText(usedText);
        int progress = totalBytes == 0L ? 0
                : (int) (value * progressBar.getMax() / totalBytes);
        progressBar.setProgress(progress);
    }

}
