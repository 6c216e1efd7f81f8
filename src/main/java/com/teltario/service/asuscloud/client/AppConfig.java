package com.teltario.service.asuscloud.client;

import app.net.api.ApiConfig;

/** The web-storage client's shared settings: the API session of the signed-in user and the app secret. */
public class AppConfig {
	public static ApiConfig apiClient = new ApiConfig();
	/** Key of the client-info encryption (its first 24 characters are the 3DES key). */
	public static String appSecret = "YOUR_APP_SECRET_24_CHARACTERS";
}
