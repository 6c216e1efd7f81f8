package com.teltario.service.OneDriveAuthenticator;

import com.teltario.service.OneDriveAuthenticator.sdk.AuCloudTask;
import com.teltario.service.OneDriveAuthenticator.sdk.AuthListener;
import com.teltario.service.OneDriveAuthenticator.sdk.Session;
import com.teltario.service.OneDriveAuthenticator.sdk.Status;

/**
 * Listener that ignores all authentication callbacks.
 */
final class EmptyLiveAuthListener implements AuthListener {

	/**
	 * Used for logout, where neither outcome needs handling.
	 */
	@Override
	public void onAuthComplete(Status status,
			Session session,
			java.lang.Object userState) {

	}

	@Override
	public void onAuthError(AuCloudTask task, java.lang.Object userState) {

	}
}
