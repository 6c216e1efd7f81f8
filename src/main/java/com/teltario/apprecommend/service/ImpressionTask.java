/*
 * Reads the package and index from the intent, looks up the app's stored impressionUrls, and only
 * after every check passes writes the tracking row and queues the URL, so an early return leaves
 * both untouched.
 */
package com.teltario.apprecommend.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.apprecommend.provider.AppStatusStore;

/**
 * An app was shown: its impression (launchType 0) is recorded in the tracking table once per
 * package, and the app's impression URL of the given index is queued for sending.
 */
class ImpressionTask implements Runnable {
	private final Context context;
	private final ImpressionNotifyService service;
	private final Intent intent;

	ImpressionTask( Context context, ImpressionNotifyService service, Intent intent ) {
		this.context = context;
		this.service = service;
		this.intent = intent;
	}

	@Override
	public void run() {
		String packageName = intent.getStringExtra("notifyPackageImpression");
		// A missing index extra defaults to 0, the first URL.
		int index = intent.getIntExtra("notifyImpressionUrlIndex", 0);
		if (packageName == null || ImpressionNotifyService.hasPackageImpression(context, packageName)) {
			return;
		}
		String[] urls;
		try (Cursor cursor = context.getContentResolver().query(
				Uri.withAppendedPath(AppStatusStore.getAppInfoUri(context), packageName),
				new String[]{ "impressionUrls" }, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			// splitUrls gives an empty array for an empty or null column, and the range check
			// below then returns.
			urls = AppStatusStore.splitUrls(cursor.getString(0));
		}
		// With urls "a,b" only indices 0 and 1 go on; 2 or -1 returns without recording anything.
		if (index < 0 || index >= urls.length) {
			return;
		}
		ContentValues record = new ContentValues();
		record.put("packageName", packageName);
		record.put("launchType", 0);
		record.put("trackingUrl", urls[index]);
		record.put("timeStamp", System.currentTimeMillis());
		context.getContentResolver().insert(AppStatusStore.getUri(context), record);
		service.impressionTask.add(urls[index]);
	}
}
