package com.teltario.apprecommend.service;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * One request to the screenshot service: with an action, every screenshot of the table that isn't
 * fetched yet; without one, the screenshot of the package and index in the request.
 */
class ScreenshotDownloadTask implements Runnable {
	private final Intent intent;
	private final ScreenshotDownloadService service;

	ScreenshotDownloadTask( Context context, Intent intent, ScreenshotDownloadService service ) {
		this.intent = intent;
		this.service = service;
	}

	@Override
	public void run() {
		List<String[]> screenshots = intent.getAction() != null ? service.worker.pendingScreenshots()
				: Collections.singletonList(new String[]{ intent.getStringExtra("downloadPackageScreenshot"),
						String.valueOf(intent.getIntExtra("packageScreenshotIndex", 0)) });
		for (String[] screenshot : screenshots) {
			ScreenshotObservable observable = ScreenshotDownloadService.screenshotObservable;
			if (service.worker.download(screenshot[0], Integer.parseInt(screenshot[1])) && observable != null) {
				observable.notifyDownloaded(screenshot[0] + "/" + screenshot[1]);
			}
		}
	}
}
