// Plain stand-in for play-services-ads (an ad service, served by no registry and not rebuilt):
// an ad request.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
