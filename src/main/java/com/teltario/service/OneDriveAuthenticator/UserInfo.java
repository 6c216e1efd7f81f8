/*
 * Read-only wrapper over the profile JSON; both getters use optString, so a missing id or name
 * comes back as an empty string.
 */
package com.teltario.service.OneDriveAuthenticator;

import org.json.JSONObject;

public class UserInfo {
	private final JSONObject data;

	public UserInfo(JSONObject userInfoData) {
		assert (userInfoData != null);
		this.data = userInfoData;
	}

	public String getId() {
		return this.data.optString("id");
	}

	public String getName() {
		return this.data.optString("name");
	}

}
