package com.teltario.apprecommend.service;

import android.content.Context;

import java.util.List;

/** Downloads app screenshots into the files of the provider's screenshot table. */
class ScreenshotWorker {
	final Context context;

	ScreenshotWorker( Context context ) {
		this.context = context;
	}

	/** Package name and index of each screenshot not fetched yet. */
	List<String[]> pendingScreenshots() {
		return IconWorker.pending(context, "app_screenshot", "screenshotFetchStatus", "packageName", "screenshotIndex");
	}

	boolean download( String packageName, int index ) {
		String path = packageName + "/" + index;
		return IconWorker.fetch(context, IconWorker.uri(context, "app_screenshot/" + path), "screenshotUrl",
				"screenshotFetchStatus", IconWorker.uri(context, "screenshot_image/" + path));
	}
}
