/*
 * Runs screenshot download requests off the main thread: each start intent, either the
 * table-refresh action from updateScreenshotTable or a package and screenshot index from
 * downloadScreenshot, becomes a ScreenshotDownloadTask handed to TaskExecutor. Observers attach to
 * one static ScreenshotObservable that exists only while it has observers.
 */
package com.teltario.apprecommend.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Observer;

public class ScreenshotDownloadService
	extends Service {

	private static final String TAG = "ScreenshotDSrv";
	private static final String ACTION_UPDATE_PACKAGE_SCREENSHOT_TABLE = "com.teltario.apprecommend.UPDATE_PACKAGE_SCREENSHOT_TABLE";

	/**
	 * Created on the first addScreenshotObserver and set to null when removeScreenshotObserver
	 * drops the count to zero. A removal while it is null just logs a warning.
	 */
	static ScreenshotObservable screenshotObservable;
	final ScreenshotWorker worker = new ScreenshotWorker(this);


	// Asks the service to refresh the package screenshot table
	static void updateScreenshotTable( Context context ) {
		Intent updatePackageScreenshotTable = new Intent(context, ScreenshotDownloadService.class);
		updatePackageScreenshotTable.setAction(ACTION_UPDATE_PACKAGE_SCREENSHOT_TABLE);
		context.startService(updatePackageScreenshotTable);
	}

	public static void downloadScreenshot( Context context,
										   String downloadPackageScreenshot,
										   int packageScreenshotIndex ) {
		// Carries no action, unlike the table-refresh intent, and the index goes as an int extra.
		Intent downloadScreenshot = new Intent(context, ScreenshotDownloadService.class);
		downloadScreenshot.putExtra("downloadPackageScreenshot", downloadPackageScreenshot);
		downloadScreenshot.putExtra("packageScreenshotIndex", packageScreenshotIndex);
		context.startService(downloadScreenshot);
	}

	public static void addScreenshotObserver( Observer screenshotObserver ) {
		if (screenshotObservable == null) {
			screenshotObservable = new ScreenshotObservable();
		}
		screenshotObservable.addObserver(screenshotObserver);
	}

	public static void removeScreenshotObserver( Observer screenshotObserver ) {
		if (screenshotObservable == null) {
			Log.w(TAG, "[removeScreenshotObserver] Shouldn't call when observable is null");
		}
		else {
			screenshotObservable.deleteObserver(screenshotObserver);
			if (screenshotObservable.countObservers() == 0) {
				screenshotObservable = null;
			}
		}
	}


	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Null intents are ignored, and START_NOT_STICKY asks the system not to recreate the
		// service after it is killed.
		if (intent != null) {
			TaskExecutor.execute(new ScreenshotDownloadTask(this, intent, this));
		}
		return START_NOT_STICKY;
	}

}
