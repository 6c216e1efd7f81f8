/*
 * Runs banner download requests off the main thread: each start intent, whether the table-refresh
 * action from updateBannerTable or the extras from downloadBanner, is wrapped in a
 * BannerDownloadTask and handed to TaskExecutor. Listeners register through one static
 * BannerObservable that exists only while at least one observer is registered.
 */
package com.teltario.apprecommend.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Observer;

public class BannerDownloadService
	extends Service {

	private static final String TAG = "BannerDownloadService";
	private static final String ACTION_UPDATE_PACKAGE_BANNER_TABLE = "com.teltario.apprecommend.UPDATE_PACKAGE_BANNER_TABLE";

	/**
	 * Shared by every caller. It is created on the first addBannerObserver and reset to null when
	 * removeBannerObserver drops the count to zero, so code reading it must expect null.
	 */
	static BannerObservable bannerObservable;
	final BannerWorker worker = new BannerWorker(this);


	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// A null intent is skipped, and START_NOT_STICKY keeps the system from recreating the
		// service after a kill unless new intents are pending.
		if (intent != null) {
			TaskExecutor.execute(new BannerDownloadTask(this, intent, this));
		}
		return START_NOT_STICKY;
	}

	// Asks the service to refresh the package banner table
	static void updateBannerTable(Context context) {
		Intent updatePackageBannerTable = new Intent(context, BannerDownloadService.class);
		updatePackageBannerTable.setAction(ACTION_UPDATE_PACKAGE_BANNER_TABLE);
		context.startService(updatePackageBannerTable);
	}

	public static void downloadBanner( Context context,
									   String downloadPackageBanner,
									   String packageBannerType ) {
		Intent downloadBanner = new Intent(context, BannerDownloadService.class);
		downloadBanner.putExtra("downloadPackageBanner", downloadPackageBanner);
		downloadBanner.putExtra("packageBannerType", packageBannerType);
		context.startService(downloadBanner);
	}

	public static void addBannerObserver( Observer bannerObserver ) {
		if (bannerObservable == null) {
			bannerObservable = new BannerObservable();
		}
		bannerObservable.addObserver(bannerObserver);
	}

	public static void removeBannerObserver( Observer bannerObserver ) {
		if (bannerObservable == null) {
			Log.w(TAG, "[removeBannerObserver] Shouldn't call when observable is null");
		}
		else {
			bannerObservable.deleteObserver(bannerObserver);
			if (bannerObservable.countObservers() == 0) {
				bannerObservable = null;
			}
		}
	}

}
