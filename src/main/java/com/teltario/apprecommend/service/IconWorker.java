package com.teltario.apprecommend.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.apprecommend.provider.ProviderConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads app icons: the image at the icon table's URL is written through the provider's
 * openFile, and the row's fetch status becomes 3 (fetched) or 2 (failed).
 */
class IconWorker {
	private static final String TAG = "IconWorker";
	final Context context;

	IconWorker( Context context ) {
		this.context = context;
	}

	static Uri uri( Context context, String path ) {
		return Uri.withAppendedPath(ProviderConfig.getBaseUri(context), path);
	}

	/** The rows of a table whose image is not fetched yet, with the given columns. */
	static List<String[]> pending( Context context, String table, String statusColumn, String... columns ) {
		List<String[]> rows = new ArrayList<>();
		try (Cursor cursor = context.getContentResolver().query(uri(context, table), columns,
				statusColumn + "!=3", null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				String[] row = new String[columns.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = cursor.getString(i);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** Fetches the image of a table row (its URL in urlColumn) into the file behind imageUri. */
	static boolean fetch( Context context, Uri rowUri, String urlColumn, String statusColumn, Uri imageUri ) {
		ContentResolver resolver = context.getContentResolver();
		String url;
		try (Cursor cursor = resolver.query(rowUri, new String[]{ urlColumn }, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) {
				return false;
			}
			url = cursor.getString(0);
		}
		ContentValues values = new ContentValues();
		values.put(urlColumn, url);
		try (ParcelFileDescriptor file = resolver.openFileDescriptor(imageUri, "w");
			 OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
			out.write(SyncTask.request(url, null, 0));
			values.put(statusColumn, 3);
		}
		catch (IOException | RuntimeException e) {
			Log.w(TAG, "cannot download " + url, e);
			values.put(statusColumn, 2);
		}
		resolver.update(rowUri, values, null, null);
		return values.getAsInteger(statusColumn) == 3;
	}

	List<String> pendingPackages() {
		List<String> packages = new ArrayList<>();
		for (String[] row : pending(context, "app_icon", "iconFetchStatus", "packageName")) {
			packages.add(row[0]);
		}
		return packages;
	}

	boolean download( String packageName ) {
		return fetch(context, uri(context, "app_icon/" + packageName), "iconUrl", "iconFetchStatus",
				uri(context, "icon_image/" + packageName));
	}
}
