package com.teltario.filemanager.apprecommend;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

/** Hands a loaded app-install ad to its list entry (status 1, loaded) and shows it. */
class AppInstallAdLoadedListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
    private final NativeAdFile file;

    AppInstallAdLoadedListener(NativeAdFile file) {
        this.file = file;
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
        file.setNativeAd(ad);
        file.setLoadStatus(1);
        file.bindAdView();
    }
}
