package com.teltario.service.OneDriveAuthenticator;

import android.util.Log;

import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.e.a.AuCloudTask;
import com.e.a.AuthListener;
import com.e.a.ar;
import com.e.a.Status;

/**
 * Routes sign-in outcomes back to the activity that started them.
 */
class LiveAuthListener implements AuthListener {

	final SDAuthenticatorActivity activity;

	LiveAuthListener(SDAuthenticatorActivity activity) {
		this.activity = activity;
	}

	/**
	 * An error with no task or no message does nothing, so the activity stays open.
	 */
	@Override
	public void onAuthError(AuCloudTask task, java.lang.Object userState) {
		// avoid NPE only
		if ((task != null) && (task.getMessage() != null)) {
			
			// A failed desktop.srf request is reported as an invalid network
			String request = task.getRequest();
			if ((request != null) &&
					(request.length() > 0) && 
					(request.contains("desktop.srf"))) {
				String message = activity.getString(Strings.network_invalid);
				// This dialog is shown without finishing the activity.
				TokenHelper.showInvalidNetworkDialog(activity, message);
			}
			else {
				activity.finishAuthentication(null, null);
			}
		}
	}

	@Override
	public void onAuthComplete(Status status, ar session, Object userState) {
		// Only CONNECTED goes on to the profile request; any other status ends the flow with no
		// account.
		if (status == Status.CONNECTED) {
			activity.requestProfile(session);
		} else {
			activity.showToast(activity.getString(Strings.signin_failed));
			Log.e(activity.tag, "Login did not connect. Status is " + status + ".");
			activity.finishAuthentication(null, null);
		}
	}
}
