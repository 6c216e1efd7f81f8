package com.teltario.service.OneDriveAuthenticator;

/** Sign-in settings of the OneDrive account: the scope asked for at sign-in. */
class LiveConfig {
	static final String replyToKey = "wl.offline_access";
}
