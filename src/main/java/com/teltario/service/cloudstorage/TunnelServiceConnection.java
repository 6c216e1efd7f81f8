/*
 * Tracks the binding to the tunnel connection service through the shared static
 * CloudStorageService.clientMessenger. On connect it sets that field to a Messenger over the bound
 * binder, and on disconnect it clears it to null. Code that reads the field sees null whenever the
 * tunnel is not bound.
 */
package com.teltario.service.cloudstorage;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

/**
 * The service's binding to the tunnel connection service: while bound, requests to the tunnel go
 * through CloudStorageService.clientMessenger.
 */
final class TunnelServiceConnection implements ServiceConnection {
	final CloudStorageService service;

	TunnelServiceConnection(CloudStorageService service) {
		this.service = service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.d("CloudStorageService", "TunnelConnectionService connected");
		CloudStorageService.clientMessenger = new Messenger(binder);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d("CloudStorageService", "TunnelConnectionService disconnected");
		CloudStorageService.clientMessenger = null;
	}
}
