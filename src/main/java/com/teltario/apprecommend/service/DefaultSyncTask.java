package com.teltario.apprecommend.service;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/** Sync of the recommended apps without machine learning: the server's popular list as it stands. */
class DefaultSyncTask extends SyncTask {

	DefaultSyncTask( Context context, Bundle extras ) {
		super(context, extras);
	}

	@Override
	JSONArray requestApps() throws IOException, JSONException {
		return new JSONObject(get("/apps/popular", null)).getJSONArray("apps");
	}
}
