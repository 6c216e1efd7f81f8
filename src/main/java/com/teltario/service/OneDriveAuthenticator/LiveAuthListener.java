/*
 * Receives the result of the interactive sign-in started by SDAuthenticatorActivity.startSignIn
 * and routes it. A connected session moves on to the profile request. Other outcomes end the
 * activity, except failed desktop.srf requests, which show an invalid-network dialog instead.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.util.Log;

import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

class LiveAuthListener implements com.microsoft.live.LiveAuthListener {

	final SDAuthenticatorActivity activity;

	LiveAuthListener(SDAuthenticatorActivity activity) {
		this.activity = activity;
	}

	/**
	 * An error with no exception or no message does nothing, so the activity stays open.
	 */
	@Override
	public void onAuthError(LiveAuthException exception, java.lang.Object userState) {
		// avoid NPE only
		if ((exception != null) && (exception.getMessage() != null)) {
			
			// A failed desktop.srf request is reported as an invalid network
			String request = exception.getRequest();
			// This branch does not call finishAuthentication, so the activity stays open.
			if ((request != null) &&
					(request.length() > 0) && 
					(request.contains("desktop.srf"))) {
				String message = activity.getString(Strings.network_invalid);
				TokenHelper.showInvalidNetworkDialog(activity, message);
			}
			else {
				activity.finishAuthentication(null, null);
			}
		}
	}

	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
		// Any other status ends the activity without an account result, because
		// finishAuthentication sets one only for a non-empty name and tokens.
		if (status == LiveStatus.CONNECTED) {
			activity.requestProfile(session);
		} else {
			activity.showToast(activity.getString(Strings.signin_failed));
			Log.e(activity.tag, "Login did not connect. Status is " + status + ".");
			activity.finishAuthentication(null, null);
		}
	}
}
