package com.teltario.apprecommend.service;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.teltario.apprecommend.provider.AppStatusStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sync of the apps the server picks for this device: the packages on the device (installed or
 * disabled, from the device app table) are sent, and the server answers with its apps that the
 * device lacks.
 */
class MachineLearningSyncTask extends SyncTask {

	MachineLearningSyncTask( Context context, Bundle extras ) {
		super(context, extras);
	}

	@Override
	JSONArray requestApps() throws IOException, JSONException {
		JSONArray installed = new JSONArray();
		try (Cursor cursor = context.getContentResolver().query(AppStatusStore.getAppStatusUri(context),
				new String[]{ "packageName" }, "appStatus>0 OR appStatus=-1", null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				installed.put(cursor.getString(0));
			}
		}
		String body = new JSONObject().put("installed", installed).toString();
		return new JSONObject(get("/apps/personal", body)).getJSONArray("apps");
	}
}
