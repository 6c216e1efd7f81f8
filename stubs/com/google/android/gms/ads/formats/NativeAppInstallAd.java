// Plain stand-in for play-services-ads (an ad service, served by no registry and not rebuilt):
// an app-install ad's texts and icon (the stand-in loader never delivers one).
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract NativeAd.Image getIcon();
}
