/*
 * Advances the owner's loading percentage by one on each run and reposts the owner's runnable
 * every 100 ms until the count reaches 99.
 */
package com.teltario.filemanager.activity;

class LoadingProgressUpdater implements Runnable {
    final LoadingFragment owner;

    LoadingProgressUpdater(LoadingFragment loadingFragment) {
        owner = loadingFragment;
    }

    @Override
    public void run() {
    owner.progress++;
    owner.progressView.setPercentage(owner.progress);
    // keep ticking every 100 ms until 99 %
    if(owner.progress < 99)
        owner.handler.postDelayed(owner.progressRunnable, 100L);
    }
}
