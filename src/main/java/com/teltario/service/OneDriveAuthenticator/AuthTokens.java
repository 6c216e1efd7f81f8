/*
 * Holds the access token, refresh token and expiry value of one sign-in, all as strings. It
 * converts them to and from a flat JSON object with three fixed keys. toString writes exactly the
 * shape the JSON constructor reads, so a token string stored earlier can be parsed back later.
 */
package com.teltario.service.OneDriveAuthenticator;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokens {

	private String expiresIn;

	private String refreshToken;

	private String accessToken;

	/**
	 * If the text is not valid JSON or lacks a key, the exception is printed and the fields from
	 * the failing key onward stay null.
	 */
	public AuthTokens(String jsonTokens) {
		try {
			JSONObject json = new JSONObject(jsonTokens);
			expiresIn = json.getString("ASUS_SKYDRIVER_EXPIRES_IN");
			refreshToken = json.getString("ASUS_SKYDRIVER_REFRESH_TOKEN");
			accessToken = json.getString("ASUS_SKYDRIVER_TOKEN");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public AuthTokens(String accessToken, String refreshToken, String expiresIn) {
		super();
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresIn = expiresIn;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	@Override
	public String toString() {
		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"").append("ASUS_SKYDRIVER_TOKEN").append("\":\"")
		.append(accessToken).append("\",");
		json.append("\"").append("ASUS_SKYDRIVER_REFRESH_TOKEN").append("\":\"")
		.append(refreshToken).append("\",");
		json.append("\"").append("ASUS_SKYDRIVER_EXPIRES_IN").append("\":\"")
		.append(expiresIn).append("\"");
		json.append("}");
		return json.toString();
	}
}
