/*
 * Runs icon download requests off the main thread: each start intent, either the table-refresh
 * action from updateIconTable or the package list from downloadIcons, becomes an IconDownloadTask
 * submitted to TaskExecutor. Observers share one static IconObservable that exists only while it
 * has at least one observer.
 */
package com.teltario.apprecommend.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Observer;

public class IconDownloadService
	extends Service {

	private static final String TAG = "IconDownloadService";
	private static final String ACTION_UPDATE_PACKAGE_ICON_TABLE = "com.teltario.apprecommend.UPDATE_PACKAGE_ICON_TABLE";

	/**
	 * Created lazily by addIconObserver and set back to null once removeIconObserver leaves no
	 * observers. Removing an observer while it is null only logs a warning.
	 */
	static IconObservable iconObservable;
	final IconWorker worker = new IconWorker(this);


	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null) {
			TaskExecutor.execute(new IconDownloadTask(this, intent, this));
		}
		return START_NOT_STICKY;
	}

	// Asks the service to refresh the package icon table
	static void updateIconTable( Context context ) {
		Intent updatePackageIconTable = new Intent(context, IconDownloadService.class);
		updatePackageIconTable.setAction(ACTION_UPDATE_PACKAGE_ICON_TABLE);
		context.startService(updatePackageIconTable);
	}

	public static void downloadIcons( Context context,
									  ArrayList downloadPackageIcons ) {
		Intent downloadIcons = new Intent(context, IconDownloadService.class);
		// The list travels as a string ArrayList extra, so its entries must be strings.
		downloadIcons.putStringArrayListExtra("downloadPackageIcons", downloadPackageIcons);
		context.startService(downloadIcons);
	}

	public static void addIconObserver( Observer iconObserver ) {
		if (iconObservable == null) {
			iconObservable = new IconObservable();
		}
		iconObservable.addObserver(iconObserver);
	}

	public static void removeIconObserver( Observer iconObserver ) {
		if (iconObservable == null) {
			Log.w(TAG, "[removeIconObserver] Shouldn't call when observable is null");
		}
		else {
			iconObservable.deleteObserver(iconObserver);
			if (iconObservable.countObservers() == 0) {
				iconObservable = null;
			}
		}
	}

}
