package com.teltario.apprecommend.service;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/** Sync of the curated apps: the list the server's editors picked, the same for every device. */
class CuratedSyncTask extends SyncTask {

	CuratedSyncTask( Context context, Bundle extras ) {
		super(context, extras);
	}

	@Override
	JSONArray requestApps() throws IOException, JSONException {
		return new JSONObject(get("/apps/curated", null)).getJSONArray("apps");
	}
}
