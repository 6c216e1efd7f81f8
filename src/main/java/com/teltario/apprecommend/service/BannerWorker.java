package com.teltario.apprecommend.service;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/** Downloads app banners into the files of the provider's banner table. */
class BannerWorker {
	final Context context;

	BannerWorker( Context context ) {
		this.context = context;
	}

	/** Package name and banner type of each banner not fetched yet. */
	List<String[]> pendingBanners() {
		return IconWorker.pending(context, "app_banner", "bannerFetchStatus", "packageName", "bannerType");
	}

	boolean download( String packageName, String bannerType ) {
		String path = packageName + "/" + Uri.encode(bannerType);
		return IconWorker.fetch(context, IconWorker.uri(context, "app_banner/" + path), "bannerUrl",
				"bannerFetchStatus", IconWorker.uri(context, "banner_image/" + path));
	}
}
