package com.teltario.apprecommend.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;
import android.util.Log;

import com.teltario.apprecommend.util.ConfigManager;
import com.teltario.apprecommend.provider.EngineStatus;

/**
 * PartitionSyncService only syncs for one apps source type at a time,
 * so if you want to sync more than one type, you have to start service
 * more than one time.
 * <p>
 * Create the Intent with {@link #createSyncIntent(Context, int, int)} and start the service with it.
 */
public class PartitionSyncService
		extends IntentService {

	private static final String TAG = "PartitionSyncService";
	private static final String ASTR_APPS_SOURCE = "appsSource";
	private static final String ASTR_SYNC_TIMEOUT = "syncTimeout";
	private static final int STATUS_SUCCESS = 1;
	private static final int STATUS_FAIL = 2;

	/**
	 * Static and optional. While it is null, sync results go unreported.
	 */
	private static SyncCallback syncCallback;

	public PartitionSyncService() {
		super("PartitionSyncService");
	}

	/**
	 * @param context     Context of invoker
	 * @param appsSource  type of apps to sync
	 * @param syncTimeout timeout of the sync
	 * @return Intent to start PartitionSyncService
	 */
	public static Intent createSyncIntent( Context context,
										   int appsSource,
										   int syncTimeout ) {
		Log.d(TAG, "Client create perform partition sync intent");
		Intent serviceIntent = new Intent(context, PartitionSyncService.class);
		serviceIntent.putExtra(ASTR_APPS_SOURCE, appsSource);
		serviceIntent.putExtra(ASTR_SYNC_TIMEOUT, syncTimeout);
		return serviceIntent;
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		// Tags this worker thread's network traffic with 0x08 for TrafficStats accounting.
		TrafficStats.setThreadStatsTag(0x08);
		// A missing extra reads as -1, which reaches the default case and throws.
		int appsSource = intent.getIntExtra(ASTR_APPS_SOURCE, -1);

		Log.d(TAG, "PartitionSyncService has been triggered, appsSource: " + appsSource);
		// Unless the engine status is 1, the callback gets failure (2) and no sync runs.
		if (EngineStatus.getStatus(this) != STATUS_SUCCESS) {
			Log.d(TAG, "Engine is unavailable, just return");
			if (syncCallback != null) {
				syncCallback.onSyncResult(appsSource, STATUS_FAIL);
			}
			return;
		}

		int resultStatus;
		SyncTask syncTask;
		// Must load before the switch, because the machine learning case reads the sync mode.
		ConfigManager.load(this);
		switch (appsSource) {
			case 1: // curated
				syncTask = new CuratedSyncTask(this, intent.getExtras());
				break;
			case 2: // machine learning
				Bundle bundle = intent.getExtras();

				// Only "machineLearning" picks MachineLearningSyncTask. "curated" and any other
				// mode use DefaultSyncTask.
				switch (ConfigManager.getSyncMode()) {
					case "machineLearning":
						syncTask = new MachineLearningSyncTask(this, bundle);
						break;
					case "curated":
						syncTask = new DefaultSyncTask(this, bundle);
						break;
					default:
						syncTask = new DefaultSyncTask(this, bundle);
				}
				break;
			case 3: // unlimited screenshot, synced as machine learning
				bundle = intent.getExtras();
				// The bundle tells the task source 2, but the callback still reports the original
				// 3.
				bundle.putInt(ASTR_APPS_SOURCE, 2);
				syncTask = new MachineLearningSyncTask(this, bundle);
				break;
			default:
				throw new UnsupportedOperationException(
						"Unknown apps source type, " +
								"must use specific intent from PartitionSyncService's public method " +
								"to start service");
		}

		// The task's status goes to the callback unchanged. An exception from execute skips the
		// callback.
		resultStatus = syncTask.execute();
		if (syncCallback != null) {
			syncCallback.onSyncResult(appsSource, resultStatus);
		}
	}
}
