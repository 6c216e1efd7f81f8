// Plain stand-in for play-services-ads (an ad service, served by no registry and not rebuilt):
// the listener of an AdLoader's load events.
package com.google.android.gms.ads;

public abstract class AdListener {
    public static final int ERROR_CODE_NO_FILL = 3;

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
