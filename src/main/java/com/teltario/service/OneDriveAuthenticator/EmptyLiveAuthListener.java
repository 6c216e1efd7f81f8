/*
 * Passed to the logout call in SDAuthenticatorActivity.initLiveClient, where the Live client needs
 * a listener but neither completion nor error has to be handled.
 */
package com.teltario.service.OneDriveAuthenticator;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

/**
 * Listener that ignores all authentication callbacks.
 */
final class EmptyLiveAuthListener implements com.microsoft.live.LiveAuthListener {

	@Override
	public void onAuthComplete(LiveStatus status,
			LiveConnectSession session,
			java.lang.Object userState) {

	}

	@Override
	public void onAuthError(LiveAuthException exception, java.lang.Object userState) {

	}
}
