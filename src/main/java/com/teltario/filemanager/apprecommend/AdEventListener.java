package com.teltario.filemanager.apprecommend;

import com.google.android.gms.ads.AdListener;

/** A failed ad load sets the entry's status to 2, so a later load may try again, and collapses its slot. */
class AdEventListener extends AdListener {
    private final NativeAdFile file;

    AdEventListener(NativeAdFile file) {
        this.file = file;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        file.setLoadStatus(2);
        file.bindAdView();
    }
}
