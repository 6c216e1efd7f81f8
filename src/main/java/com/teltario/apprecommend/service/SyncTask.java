/*
 * Subclasses supply requestApps and may use get to fetch it. A caller runs execute once per sync.
 * execute stores the list and records status 1 or 2 with the time under the source number. Only on
 * success does it have the icon, screenshot and banner services refresh their tables. Image rows
 * are upserted app by app inside the loop, and the source's app rows are swapped only after the
 * whole list has been read. A JSON error halfway through therefore leaves the old app rows in
 * place.
 */
package com.teltario.apprecommend.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.apprecommend.provider.AppStatusStore;
import com.teltario.apprecommend.provider.ProviderConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A sync of one apps source: asks the recommendation server (setting recommend.server) for its app
 * list, replaces the source's apps in the provider, keeps the icon, screenshot and banner tables in
 * step with the list's image URLs and asks the download services to fetch what is missing. The
 * result is kept in the sync result table under the source number.
 */
abstract class SyncTask {
	private static final String TAG = "SyncTask";

	final Context context;
	/**
	 * Defaults to 1 when the extra is absent. It keys the sync result row and is written as
	 * adSource on every stored app.
	 */
	final int appsSource;
	/**
	 * Defaults to 0 when absent, which HttpURLConnection treats as no time limit for both
	 * connecting and reading.
	 */
	private final int timeout;

	SyncTask( Context context, Bundle extras ) {
		this.context = context;
		this.appsSource = extras.getInt("appsSource", 1);
		this.timeout = extras.getInt("syncTimeout", 0);
	}

	/** The source's app list as the server sends it. */
	abstract JSONArray requestApps() throws IOException, JSONException;

	/**
	 * If the property is unset, the concatenation starts with "null" and URL rejects it with a
	 * MalformedURLException, an IOException, so execute records status 2.
	 */
	static String serverUrl( String path ) {
		return System.getProperty("recommend.server") + path;
	}

	/**
	 * A null body makes request send a GET, and the reply bytes are read as UTF-8.
	 */
	String get( String path, String body ) throws IOException {
		return new String(request(serverUrl(path), body, timeout), StandardCharsets.UTF_8);
	}

	/**
	 * Returns 1 or 2. Only IOException and JSONException become status 2; any other exception
	 * leaves this method without writing a result row.
	 */
	int execute() {
		int status;
		try {
			store(requestApps());
			status = 1;
		}
		catch (IOException | JSONException e) {
			Log.w(TAG, "sync of apps source " + appsSource + " failed", e);
			status = 2;
		}
		ContentValues result = new ContentValues();
		result.put("syncResult", status);
		result.put("lastSyncTime", System.currentTimeMillis());
		// For source 3 the row goes to sync_result_preference/3 under the provider's base URI,
		// with the status and the time in milliseconds.
		context.getContentResolver().insert(uri("sync_result_preference/" + appsSource), result);
		// The image tables are refreshed only after a successful store, when the app list may
		// carry new URLs.
		if (status == 1) {
			IconDownloadService.updateIconTable(context);
			ScreenshotDownloadService.updateScreenshotTable(context);
			BannerDownloadService.updateBannerTable(context);
		}
		return status;
	}

	private Uri uri( String path ) {
		return Uri.withAppendedPath(ProviderConfig.getBaseUri(context), path);
	}

	private void store( JSONArray apps ) throws JSONException {
		ContentResolver resolver = context.getContentResolver();
		// Sized to the server list. An empty list gives zero rows, so the delete below removes all
		// of the source's apps and nothing replaces them.
		ContentValues[] rows = new ContentValues[apps.length()];
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			// The only required field: getString throws JSONException when it is missing, which
			// ends the sync before the app rows change. The opt fields become "" when absent.
			String packageName = app.getString("packageName");
			ContentValues row = new ContentValues();
			row.put("packageName", packageName);
			row.put("appTitle", app.optString("appTitle"));
			row.put("description", app.optString("description"));
			row.put("rawCategory", app.optString("rawCategory"));
			row.put("downloadUrl", app.optString("downloadUrl"));
			// For example, ["a","b"] is stored as "a,b"; a missing array is stored as "".
			row.put("impressionUrls", TextUtils.join(",", strings(app.optJSONArray("impressionUrls"))));
			row.put("adSource", appsSource);
			// The position in the server's list, so the first app has rank 0.
			row.put("rank", i);
			rows[i] = row;

			ContentValues icon = new ContentValues();
			icon.put("iconUrl", app.optString("iconUrl"));
			// Encoding keeps the package name a single path segment of the key.
			upsert(resolver, uri("app_icon/" + Uri.encode(packageName)), icon);
			List<String> screenshots = strings(app.optJSONArray("screenshotUrls"));
			// The list position is part of the key, so three URLs upsert the rows /0, /1 and /2 of
			// the package.
			for (int index = 0; index < screenshots.size(); index++) {
				ContentValues screenshot = new ContentValues();
				screenshot.put("screenshotUrl", screenshots.get(index));
				upsert(resolver, uri("app_screenshot/" + Uri.encode(packageName) + "/" + index), screenshot);
			}
			JSONObject banners = app.optJSONObject("banners");
			// Runs only when a banners object is present. Each key is a banner type, encoded into
			// the path, with its URL as the value.
			for (Iterator<String> types = banners == null ? null : banners.keys(); types != null && types.hasNext();) {
				String type = types.next();
				ContentValues banner = new ContentValues();
				banner.put("bannerUrl", banners.getString(type));
				upsert(resolver, uri("app_banner/" + Uri.encode(packageName) + "/" + Uri.encode(type)), banner);
			}
		}
		Uri appInfo = AppStatusStore.getAppInfoUri(context);
		// Delete and bulk insert replace this source's rows as a set. The adSource filter leaves
		// other sources' apps alone.
		resolver.delete(appInfo, "adSource=?", new String[] { String.valueOf(appsSource) });
		resolver.bulkInsert(appInfo, rows);
	}

	private static void upsert( ContentResolver resolver, Uri uri, ContentValues values ) {
		// Update first; insert only when no row matched the URI.
		if (resolver.update(uri, values, null, null) == 0) {
			resolver.insert(uri, values);
		}
	}

	private static List<String> strings( JSONArray array ) throws JSONException {
		List<String> list = new ArrayList<>();
		// A null array yields an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	/** GET, or POST when a body is given; any answer but 200 is an IOException. */
	static byte[] request( String address, String body, int timeout ) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		// The same limit in milliseconds applies separately to connecting and to each read.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		try {
			if (body != null) {
				// Turning on output makes HttpURLConnection send a POST.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// getResponseCode sends the request. Any code but 200, including other 2xx codes,
			// becomes an IOException.
			if (connection.getResponseCode() != 200) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			}
		}
		finally {
			// Runs on every path, including the non-200 and exception cases.
			connection.disconnect();
		}
	}
}
