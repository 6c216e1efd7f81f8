/*
 * Sends impressions using two threads. Each start intent is posted as an ImpressionTask to a
 * background HandlerThread created on the first intent. A plain thread started in onCreate wakes
 * every SEND_DELAY_INTERVAL seconds to flush the shared ImpressionHelper. The service stops itself
 * once a flush leaves nothing pending, and onDestroy ends both loops.
 */
package com.teltario.apprecommend.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.teltario.apprecommend.provider.AppStatusStore;

public class ImpressionNotifyService
	extends Service
	implements Runnable {

	private static final String TAG = "ImpressionNotifyService";
	// seconds between two flushes of pending impressions
	private static final int SEND_DELAY_INTERVAL = 10;

	final ImpressionHelper impressionTask = new ImpressionHelper(this);

	/**
	 * Volatile because onDestroy sets it on the main thread while the flush thread reads it.
	 */
	private volatile boolean stopped = false;
	private Handler processHandler;
	private HandlerThread processThread;

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public void onCreate() {
		new Thread(this, "ImpressionNotifyService").start();
	}

	@Override
	public void onDestroy() {
		stopped = true;
		processThread.quitSafely();
		processThread = null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null) {
			// The handler thread is created once and reused, so queued tasks run one after another
			// at background priority.
			if (processThread == null) {
				processThread = new HandlerThread("ProcessImpressionThread", Process.THREAD_PRIORITY_BACKGROUND);
				processThread.start();
				processHandler = new Handler(processThread.getLooper());
			}
			processHandler.post(new ImpressionTask(this, this, intent));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(SEND_DELAY_INTERVAL * 1000L);
			}
			catch (InterruptedException ie) {
				Log.w(TAG, "something wrong when sleep()", ie);
			}
			impressionTask.flush(getApplicationContext());
			if (impressionTask.isEmpty()) {
				stopSelf();
				break;
			}
		}
	}

	static boolean hasPackageImpression( Context context,
										 String targetPackageName ) {
		// Matches rows for the package with launchType 0. The result is true when the cursor has
		// at least one such row, and try-with-resources closes the cursor.
		String selection = "packageName=? AND launchType=0";

		try (Cursor query = context.getContentResolver()
				.query(AppStatusStore.getUri(context), null, selection, new String[]{ targetPackageName }, null))
		{
			return query != null && query.getCount() != 0;
		}
	}

	public static void notifyImpression( Context context,
										 String notifyPackageImpression,
										 int notifyImpressionUrlIndex ) {
		Intent notifyImpression = new Intent(context, ImpressionNotifyService.class);
		notifyImpression.putExtra("notifyPackageImpression", notifyPackageImpression);
		notifyImpression.putExtra("notifyImpressionUrlIndex", notifyImpressionUrlIndex);
		context.startService(notifyImpression);
	}


}
