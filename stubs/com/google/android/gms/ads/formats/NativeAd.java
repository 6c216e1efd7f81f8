// Plain stand-in for play-services-ads (an ad service, served by no registry and not rebuilt):
// a native ad's image.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
