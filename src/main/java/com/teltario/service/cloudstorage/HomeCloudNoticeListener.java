package com.teltario.service.cloudstorage;

import android.content.DialogInterface;

/**
 * OK on the home cloud notice: the home cloud is reached through the tunnel connection service, so
 * the service binds it now.
 */
final class HomeCloudNoticeListener implements DialogInterface.OnClickListener {
	final CloudStorageService service;

	HomeCloudNoticeListener(CloudStorageService service) {
		this.service = service;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		service.bindTunnelConnectionService();
	}
}
