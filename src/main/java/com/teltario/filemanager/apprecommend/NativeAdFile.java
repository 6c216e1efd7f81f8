/*
 * A file-list entry that holds a native app-install ad, has no backing file and reports itself as
 * not deletable. loadAd starts an ad request only when loadStatus allows it, and hands this entry
 * to both ad listeners. Once setContainerView supplies a row view, bindAdView fills it from the
 * stored ad, or collapses the row when there is no ad. showAd and hideAd switch between the ad
 * view and a divider, resizing the container to match.
 */
package com.teltario.filemanager.apprecommend;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.VFile;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import java.io.File;

public class NativeAdFile extends VFile {
    private NativeAppInstallAd nativeAd;
    private View containerView;
    /**
     * Starts at 0 like any int field, so loadAd refuses every request until setLoadStatus sets -1
     * or 2.
     */
    private int loadStatus;

    /**
     * Passes a null File up to VFile, since the entry stands for an ad rather than a path.
     */
    protected NativeAdFile() {
        super((File) null);
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    private void showAd() {
        if (containerView == null) {
            return;
        }
        NativeAppInstallAdView adView = (NativeAppInstallAdView) containerView
                .findViewById(R.id.native_app_install_ad);
        adView.setVisibility(View.VISIBLE);
        ImageView adOption = (ImageView) containerView.findViewById(R.id.ad_attribution);
        adOption.setVisibility(View.VISIBLE);
        containerView.findViewById(R.id.fake_divider).setVisibility(View.GONE);

        // WRAP_CONTENT undoes the fixed height that hideAd may have set, so the row grows to fit
        // the ad.
        ViewGroup.LayoutParams params = containerView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        containerView.setLayoutParams(params);
    }

    private void hideAd() {
        if (containerView == null) {
            return;
        }
        NativeAppInstallAdView adView = (NativeAppInstallAdView) containerView
                .findViewById(R.id.native_app_install_ad);
        adView.setVisibility(View.GONE);
        ImageView adOption = (ImageView) containerView.findViewById(R.id.ad_attribution);
        adOption.setVisibility(View.GONE);
        View view = containerView.findViewById(R.id.fake_divider);
        view.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = containerView.getLayoutParams();
        // Shrinks the row to the divider's current height; if the divider has not been laid out
        // yet, getHeight returns 0 and the row is collapsed entirely.
        params.height = view.getHeight();
        containerView.setLayoutParams(params);
    }

    public NativeAppInstallAd getNativeAd() {

        return nativeAd;
    }

    public void setNativeAd(NativeAppInstallAd nativeAd) {

        this.nativeAd = nativeAd;
    }

    public void bindAdView() {
        if (containerView == null) {
            return;
        }
        NativeAppInstallAdView adView = (NativeAppInstallAdView) containerView
                .findViewById(R.id.native_app_install_ad);

        // With no ad loaded, the row is collapsed instead of showing empty ad fields.
        if (nativeAd == null) {
            hideAd();
            return;
        }

        showAd();
        TextView appName = (TextView) adView.findViewById(R.id.app_name);
        appName.setText(nativeAd.getHeadline());
        adView.setHeadlineView(appName);

        TextView appIntro = (TextView) adView.findViewById(R.id.app_description);
        appIntro.setText(nativeAd.getBody());
        adView.setBodyView(appIntro);

        TextView appDownload = (TextView) adView.findViewById(R.id.app_download_icon);
        appDownload.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(appDownload);

        ImageView appIcon = (ImageView) adView.findViewById(R.id.app_icon);
        appIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
        adView.setIconView(appIcon);

        // The asset views are registered first, so that setNativeAd can attach the ad to them; a
        // ClassCastException hides the ad view and is logged instead of propagating.
        try {
            adView.setNativeAd(nativeAd);
            adView.setVisibility(View.VISIBLE);
        } catch (ClassCastException e) {
            adView.setVisibility(View.GONE);
            Log.w("NativeAdFile", e);
        }
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }

    public void loadAd(Context context) {
        // Loading starts only from status -1 or 2; status 0 marks it as started.
        if (loadStatus == -1
                || loadStatus == 2) {
            // Setting 0 before the request starts means a second call made while the request is
            // pending is refused. For example, from status 2 the first call sets 0, and the next
            // call logs a warning and returns.
            loadStatus = 0;
        } else {
            Log
                    .w("NativeAdFile", "do not accept to load native ad, status: " + loadStatus);
            return;
        }
        AdLoader.Builder builder = new AdLoader.Builder(context,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Both listeners are given this entry, so the load results are tied to this ad row.
        builder.forAppInstallAd(new AppInstallAdLoadedListener(this))
                .withAdListener(new AdEventListener(this));

        AdLoader adLoader = builder.build();
        adLoader.loadAd(new PublisherAdRequest.Builder().build());
    }

    public void setContainerView(View view) {
        containerView = view;
    }

}
