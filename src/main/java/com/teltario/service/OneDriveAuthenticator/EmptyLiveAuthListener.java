package com.teltario.service.OneDriveAuthenticator;

import com.e.a.AuCloudTask;
import com.e.a.AuthListener;
import com.e.a.ar;
import com.e.a.Status;

/**
 * Listener that ignores all authentication callbacks.
 */
final class EmptyLiveAuthListener implements AuthListener {

	/**
	 * Used for logout, where neither outcome needs handling.
	 */
	@Override
	public void onAuthComplete(Status status,
			ar session,
			java.lang.Object userState) {

	}

	@Override
	public void onAuthError(AuCloudTask task, java.lang.Object userState) {

	}
}
