package com.teltario.apprecommend.service;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * One request to the banner service: with an action, every banner of the table that isn't fetched
 * yet; without one, the banner of the package and type in the request.
 */
class BannerDownloadTask implements Runnable {
	private final Intent intent;
	private final BannerDownloadService service;

	BannerDownloadTask( Context context, Intent intent, BannerDownloadService service ) {
		this.intent = intent;
		this.service = service;
	}

	@Override
	public void run() {
		List<String[]> banners = intent.getAction() != null ? service.worker.pendingBanners()
				: Collections.singletonList(new String[]{ intent.getStringExtra("downloadPackageBanner"),
						intent.getStringExtra("packageBannerType") });
		for (String[] banner : banners) {
			BannerObservable observable = BannerDownloadService.bannerObservable;
			if (service.worker.download(banner[0], banner[1]) && observable != null) {
				observable.notifyDownloaded(banner[0] + "/" + banner[1]);
			}
		}
	}
}
