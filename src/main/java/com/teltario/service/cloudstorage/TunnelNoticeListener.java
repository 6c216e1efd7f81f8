package com.teltario.service.cloudstorage;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * OK on the notice that the tunnel connection service could not be bound: opens the app store's
 * page of that service's package so that it can be installed.
 */
final class TunnelNoticeListener implements DialogInterface.OnClickListener {
	final CloudStorageService service;

	TunnelNoticeListener(CloudStorageService service) {
		this.service = service;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.teltario.service.tunnelconnection"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			service.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("CloudStorageService", "no app store: " + e);
		}
	}
}
