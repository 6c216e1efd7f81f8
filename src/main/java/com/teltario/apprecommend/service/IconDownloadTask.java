package com.teltario.apprecommend.service;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * One request to the icon service: with an action, every icon of the table that isn't fetched yet;
 * without one, the icons of the packages in the request.
 */
class IconDownloadTask implements Runnable {
	private final Intent intent;
	private final IconDownloadService service;

	IconDownloadTask( Context context, Intent intent, IconDownloadService service ) {
		this.intent = intent;
		this.service = service;
	}

	@Override
	public void run() {
		List<String> packages = intent.getAction() != null ? service.worker.pendingPackages()
				: intent.getStringArrayListExtra("downloadPackageIcons");
		for (String packageName : packages) {
			IconObservable observable = IconDownloadService.iconObservable;
			if (service.worker.download(packageName) && observable != null) {
				observable.notifyDownloaded(packageName);
			}
		}
	}
}
