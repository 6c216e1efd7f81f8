/*
 * Reads and writes three content provider tables through a ContentResolver: remote storage
 * accounts, key/value settings, and shared file paths. Each nested class holds its table's URI,
 * column names and fixed column positions. Its static methods build a "column =?" selection, run
 * query, insert or delete, copy cursor rows into arrays or strings, and close the cursor in a
 * finally block. Lookups return null when the cursor is null or no row matches. Inserts log an
 * error and return null when the provider returns no URI.
 */
package com.teltario.service.cloudstorage.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ProviderUtility {
	private final static String TAG = "ProviderUtility";

	/**
	 * Mutable holder for one account row; getAccount builds these from cursor rows and setAccount
	 * turns one back into column values.
	 */
	public static class AccountInfo {
		public String name, key, secret, uid;
		public int type;

		public AccountInfo(String name, int type, String key, String secret,
				String uid) {
			this.name = name;
			this.type = type;
			this.key = key;
			this.secret = secret;
			this.uid = uid;
		}
	}

	public static class RemoteAccount {
		public final static Uri CONTENT_URI = Uri
				.parse("content://com.teltario.remotestorage.provider/account");
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String ACCOUNT_KEY = "account_key";
		public static final String ACCOUNT_SECRET = "account_secret";
		public static final String ACCOUNT_UID = "account_uid";

		/**
		 * The query uses a null projection, so these positions rely on the provider returning the
		 * table's columns in this order; position 0 is never read.
		 */
		private final static int ACCOUNT_NAME_COLUMNINDEX = 1;
		private final static int ACCOUNT_TYPE_COLUMNINDEX = 2;
		private final static int ACCOUNT_KEY_COLUMNINDEX = 3;
		private final static int ACCOUNT_SECRET_COLUMNINDEX = 4;
		private final static int ACCOUNT_UID_COLUMNINDEX = 5;

		public static AccountInfo[] getAccount(ContentResolver resolver, int type) {
			String selection = ACCOUNT_TYPE + " =?";
			Cursor cursor = resolver.query(CONTENT_URI, null, selection,
					new String[] { String.valueOf(type) }, null);
			AccountInfo[] accountInfos = null;
			if (cursor != null) {
				try {
					// With no matching rows the result stays null rather than an empty array, so
					// callers must check for null.
					if (cursor.getCount() > 0) {
						accountInfos = new AccountInfo[cursor.getCount()];
						// The loop is bounded by the count, not by moveToNext, so with 3 rows it
						// fills slots 0, 1 and 2 and then stops.
						cursor.moveToFirst();
						for (int i = 0; i < accountInfos.length; i++) {
							AccountInfo account = new AccountInfo(
									cursor.getString(ACCOUNT_NAME_COLUMNINDEX),
									cursor.getInt(ACCOUNT_TYPE_COLUMNINDEX),
									cursor.getString(ACCOUNT_KEY_COLUMNINDEX),
									cursor.getString(ACCOUNT_SECRET_COLUMNINDEX),
									cursor.getString(ACCOUNT_UID_COLUMNINDEX));
							accountInfos[i] = account;
							cursor.moveToNext();
						}
					}
				} finally {
					cursor.close();
				}
			}
			return accountInfos;
		}

		public static Uri setAccount(ContentResolver resolver,
				AccountInfo accountInfo) {
			// The 2 is only an initial capacity; the five puts below simply grow the map.
			ContentValues values = new ContentValues(2);
			values.put(ACCOUNT_NAME, accountInfo.name);
			values.put(ACCOUNT_TYPE, accountInfo.type);
			values.put(ACCOUNT_KEY, accountInfo.key);
			values.put(ACCOUNT_SECRET, accountInfo.secret);
			values.put(ACCOUNT_UID, accountInfo.uid);
			Uri accountUri = resolver.insert(CONTENT_URI, values);
			if (accountUri == null) {
				Log.e(TAG, "insert account : " + accountInfo.name + " error");
			}
			return accountUri;
		}

		/**
		 * A row is removed only when both uid and type match; the result is true if at least one
		 * row was deleted.
		 */
		public static boolean deleteAccount(ContentResolver resolver,
				String account_uid, int type) {
		    String where = ACCOUNT_UID + " =? "
					+ " AND " + ACCOUNT_TYPE + " =? ";
			String[] whereArgs = {account_uid,
							String.valueOf(type),};
			if (resolver.delete(CONTENT_URI, where, whereArgs) > 0) {
				return true;
			} else {
				return false;
			}
		}

	}

	public static class Settings {
		public final static Uri CONTENT_URI = Uri
				.parse("content://com.teltario.remotestorage.provider/settings");
		public static final String _ID = "_id";
		public static final String KEY = "_settings_key";
		public static final String VALUE = "_settings_value";
		/**
		 * Assumes the settings table returns _id, key and value in that order, so the value sits
		 * at position 2.
		 */
		private final static int VALUE_COLUMNINDEX = 2;

		public static final String WIFIDIRECT_ENABLE_KEY = "wifidirect_enable";

		public static String getSettingsValue(ContentResolver resolver,
				String key) {
			String selection = KEY + " =?";
			Cursor cursor = resolver.query(CONTENT_URI, null, selection,
					new String[] { key }, null);
			String value = null;
			if (cursor != null) {
				try {
					// If several rows share the key, only the first row returned is read.
					if (cursor.moveToFirst()) {
						value = cursor.getString(VALUE_COLUMNINDEX);
					} else {
						Log.d(TAG, "not find - " + key
								+ " - in the Settings Table : ");
					}
				} finally {
					cursor.close();
				}
			}
			return value;
		}

		public static Uri setSettingsValue(ContentResolver resolver,
				String key, String value) {
			ContentValues values = new ContentValues(2);
			values.put(KEY, key);
			values.put(VALUE, value);
			// Each call inserts a new row; nothing here updates an existing row for the same key.
			Uri uri = resolver.insert(CONTENT_URI, values);
			if (uri == null) {
				Log.e(TAG, "insert key : " + key + " - value : " + value
						+ " error");
			}
			return uri;
		}
	}

	public static class ShareFiles {
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.teltario.filemanager" + ".provider/sharefiles");
		public static final String SHARE_TYPE = "share_type";
		private final static int FILE_PATH_COLUMNINDEX = 1;

		public static String[] getShareFiles(ContentResolver resolver, int type) {
			String selection = SHARE_TYPE + " =?";
			String[] selectionArgs = new String[] { String.valueOf(type) };
			Cursor cursor = resolver.query(CONTENT_URI, null, selection,
					selectionArgs, null);
			String[] paths = null;
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						paths = new String[cursor.getCount()];
						int i = 0;
						// A fresh cursor starts before the first row, so the first moveToNext
						// lands on row 0 and no separate moveToFirst is needed.
						while (cursor.moveToNext()) {
							paths[i] = cursor
									.getString(FILE_PATH_COLUMNINDEX);
							i++;
						}
					}
				} finally {
					cursor.close();
				}
			}
			return paths;
		}

	}
}
