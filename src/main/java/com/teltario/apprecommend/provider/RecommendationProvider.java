package com.teltario.apprecommend.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.apprecommend.util.FileModes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecommendationProvider extends ContentProvider {

	// URI mappers
	private static final int URI_APP_INFO          = 0;
	private static final int URI_APP_INFO_N        = 0x01;
	private static final int URI_APP_INFO_GENERAL  = 0x02;
	private static final int URI_APP_INFO_REMOVED  = 0x03;
	private static final int URI_RAW_INFO          = 0x10;
	private static final int URI_RAW_INFO_N        = 0x11;
	private static final int URI_DEVICE_APP        = 0x20;
	private static final int URI_DEVICE_APP_N      = 0x21;
	private static final int URI_APP_CATEGORY      = 0x30;
	private static final int URI_APP_CATEGORY_N    = 0x31;
	private static final int URI_APP_ICON          = 0x40;
	private static final int URI_APP_ICON_N        = 0x41;
	private static final int URI_APP_SCREENSHOT    = 0x90;
	private static final int URI_APP_SCREENSHOT_IL = 0x91;
	private static final int URI_APP_SCREENSHOT_2L = 0x92;
	private static final int URI_APP_BANNER        = 0xC0;
	private static final int URI_APP_BANNER_IL     = 0xC1;
	private static final int URI_APP_BANNER_2L     = 0xC2;
	private static final int URI_TRACKING_RECORD   = 0x60;
	private static final int URI_TRACKING_RECORD_N = 0x61;
	private static final int URI_PREFERENCE        = 0x70;
	private static final int URI_PREFERENCE_N      = 0x71;
	private static final int URI_SYNC_RESULT_PREF  = 0xB0;
	private static final int URI_SYNC_RESULT_PREF_N= 0xB1;
	private static final int URI_BULK_INSERT       = 0x80;
	private static final int URI_ICON_IMAGE        = 0x50;
	private static final int URI_SCREENSHOT_IMAGE  = 0xA0;
	private static final int URI_BANNER_IMAGE      = 0xD0;
	
	// Path returned by getFilesDir() of a fake Context; such a directory cannot be used for storing files.
	private static String devNull = File.separator + "dev" + File.separator + "null";
	
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	private static final ArrayList<Uri> watchedUris = new ArrayList<Uri>();

	private SQLiteOpenHelper dbHelper;
	
	private static int matchUri(Uri uri) {
		int uriId = uriMatcher.match(uri);
		if (uriId == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Cannot match input URI: " + uri);
		}
		return uriId;
	}
	
	private int deleteFiles(String table, String where, String[] whereArgs) {
		int count = 0;
		Cursor cursor = getReadableDb(getContext())
				.query(table, new String[] { "_data" }, where, whereArgs, null, null, null);
		if (cursor == null) {
			return count;
		}
		
		try {
			int index = cursor.getColumnIndex("_data");
			if (index < 0 || cursor.getCount() == 0) {
				return count;
			}
			
			while (cursor.moveToNext()) {
				String path = cursor.getString(index);
				if (TextUtils.isEmpty(path)) {
					continue;
				}
				File file = new File(path);
				if (file.exists() && file.delete()) {
					count++;
				}
			}
		}
		finally {
			cursor.close();
		}
		
		return count;
	}
	
	// Puts a pair of key and value to the ContentValues if the value can be verified.
	// Also creates the ContentValues if it is null.
	private static ContentValues putChecked(ContentValues values, String key, String value) {
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
			return values;
		}
		
		if (values == null) {
			values = new ContentValues();
		}
		else if (values.containsKey(key) && !value.equals(values.getAsString(key))) {
			throw new IllegalArgumentException();
		}
		
		values.put(key, value);
		return values;
	}

	private ContentValues resetIconStatusIfChanged(ContentValues values, String where,
			String[] whereArgs) {
		if (values == null) {
			return null;
		}
		
		String newUrl = values.getAsString("iconUrl");
		if (newUrl == null) {
			return values;
		}
		
		Cursor cursor = getReadableDb(getContext())
				.query("AppIcon", new String[] { "iconUrl" },
						where, whereArgs, null, null, null);
		if (cursor == null) {
			return values;
		}
		
		try {
			if (cursor.getCount() == 0) {
				return values;
			}
			
			int index = cursor.getColumnIndex("iconUrl");
			for (cursor.moveToPosition(-1); cursor.moveToNext();) {
				String oldUrl = cursor.getString(index);
				if (newUrl.equals(oldUrl)) {
					continue;
				}
				
				// If some icon has been changed, then reset the flag of img fetched status
				// and no longer check the remaining icons.
				values.put("iconFetchStatus", 0);
				break;
			}
		}
		finally {
			cursor.close();
		}
		
		return values;
	}
	
	private static File getFolder(Context context, String path) {
		// If you call getFilesDir() of a fake Context object
		// (e.g. a Context created for unit test),
		// the returned directory may have no read/write access.
		// In such case we should get the directory from the cache instead.
		File folder = context.getFilesDir();
		if (devNull.equals(folder.getAbsolutePath())) {
			Log.d(RecommendationProvider.class.getSimpleName(),
					"The files directory provided by Context was fake; using cache directory instead");
			folder = context.getCacheDir();
		}
		folder = new File(folder, path);
		
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				Log.w(RecommendationProvider.class.getSimpleName(), "Cannot create folder: " + path);
			}
		}
		else if (!folder.isDirectory()) {
			// Deletes such file and recreate a directory only if the file can be deleted
			// and recreated as a directory successfully.
			if (!folder.canWrite() || !folder.delete() || !folder.mkdirs()) {
				Log.w(RecommendationProvider.class.getSimpleName(), "Cannot create folder: " + path);
			}
		}
		
		return folder;
	}
	
	/**
	 * Returns file path of a screenshot. If the file does not exist, then it will be created using directory
	 * provided in the {@link Context} object.<br>
	 * It returns null if the package name is empty.
	 */
	private static String screenshotPath(Context context, String packageName, int index) {
		return TextUtils.isEmpty(packageName) ? null :
				ensureFile(getFolder(context, "RecommendedAppScreenshots"),
						packageName + "-" + index + '.' + ScreenshotImage.getExtension());
	}
	
	/**
	 * Returns file path of an icon image. If the file does not exist, then it will be created using directory
	 * provided in the {@link Context} object.<br>
	 * It should return null if it cannot get certain attributes.
	 */
	private static String iconPath(Context context, String packageName) {
		return TextUtils.isEmpty(packageName) ? null :
				ensureFile(getFolder(context, "RecommendedAppIcons"),
						packageName + '.' + IconImage.getExtension());
	}
	
	/**
	 * Returns file path of a banner image. If the file does not exist, then it will be created using directory
	 * provided in the {@link Context} object.<br>
	 * It should return null if it cannot get certain attributes.
	 */
	private static String bannerPath(Context context, String packageName, String bannerType) {
		return TextUtils.isEmpty(packageName) || TextUtils.isEmpty(bannerType) ? null :
				ensureFile(getFolder(context, "RecommendedAppBanners"),
						packageName + '-' + bannerType + '.' + BannerImage.getExtension());
	}
	
	private static String ensureFile(File folder, String file) {
		File localFile = new File(folder, file);
		if (!isInFolder(folder, localFile)) {
			throw new IllegalArgumentException("Invalid file name: " + file);
		}
		if (!localFile.exists()) {
			try {
				if (!localFile.createNewFile()) {
					Log.w(RecommendationProvider.class.getSimpleName(),
							"Cannot create file in " + localFile.getParent());
				}
			}
			catch (IOException e) {
				Log.w(RecommendationProvider.class.getSimpleName(),
						"Cannot create file in " + localFile.getParent(), e);
			}
		}
		
		return localFile.getAbsolutePath();
	}
	
	private static boolean isInFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	private ContentValues resetScreenshotStatusIfChanged(ContentValues values, String where,
			String[] whereArgs) {
		if (values == null) {
			return null;
		}
		
		String newUrl = values.getAsString("screenshotUrl");
		if (newUrl == null) {
			return values;
		}
		
		Cursor cursor = getReadableDb(getContext()).query("AppScreenshot",
				new String[] { "screenshotUrl" }, where, whereArgs, null, null, null);
		if (cursor == null) {
			return values;
		}
		
		try {
			// If no screenshot image is affected by the update, then return immediately.
			if (cursor.getCount() == 0) {
				return values;
			}
			
			int index = cursor.getColumnIndex("screenshotUrl");
			for (cursor.moveToPosition(-1); cursor.moveToNext();) {
				String oldUrl = cursor.getString(index);
				if (newUrl.equals(oldUrl)) {
					continue;
				}
				
				// If some screenshot has been changed, then reset the flag of img fetched status
				// and no longer check the remaining screenshots.
				values.put("screenshotFetchStatus", 0);
				break;
			}
		}
		finally {
			cursor.close();
		}
		
		return values;
	}
	
	/**
	 * Creates an "AND" logical filter
	 */
	private static String appendFilter(String where, String key, String value) {
		// If either the key or the value of the new filter does not exist,
		// then there is no need to add the filter.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
			return where;
		}
		
		StringBuilder builder = new StringBuilder(100);
		
		// Adds the new filter
		builder.append(key).append('=').append(DatabaseUtils.sqlEscapeString(value));
		
		// Adds the original filter
		if (!TextUtils.isEmpty(where)) {
			builder.append(" AND (").append(where).append(')');
		}
		
		return builder.toString();
	}
	
	private static synchronized void addUris(Context context) {
		String uriAuth = ProviderConfig.getAuthority(context);
		
        // app_info query:
        // "app_info"   - get recommended app info
        // "app_info/*" - get recommended app info with specific package name
        // "recommendAppGeneralFilter" - get recommended app info for general query (a logical filter applied)
        // "recommendAppRemovedFilter" - get recommended app info for excluding packages removed from device (a logical filter applied)
        uriMatcher.addURI(uriAuth, "app_info", URI_APP_INFO);
        uriMatcher.addURI(uriAuth, "app_info" + "/*", URI_APP_INFO_N);
        uriMatcher.addURI(uriAuth, "recommendAppGeneralFilter", URI_APP_INFO_GENERAL);
        uriMatcher.addURI(uriAuth, "recommendAppRemovedFilter", URI_APP_INFO_REMOVED);
        
		// raw_info query:
        // "raw_info" - get raw app data that will be pushed to the provider
        // "raw_info/*" - get raw app data with specific package name
        uriMatcher.addURI(uriAuth, "raw_info", URI_RAW_INFO);
        uriMatcher.addURI(uriAuth, "raw_info" + "/*", URI_RAW_INFO_N);
        
		// device_app query:
		// "device_app" - get device app status
		// "device_app/*" - get device app status with specified package name
		uriMatcher.addURI(uriAuth, "device_app", URI_DEVICE_APP);
		uriMatcher.addURI(uriAuth, "device_app" + "/*", URI_DEVICE_APP_N);
        
        // app_category query:
        // "app_category" - get category info
        // "app_category/*" - get category info with specific raw category
        uriMatcher.addURI(uriAuth, "app_category", URI_APP_CATEGORY);
        uriMatcher.addURI(uriAuth, "app_category" + "/*", URI_APP_CATEGORY_N);
        
		// app_icon query:
		// "app_icon" - get fetch status of icon images
		// "app_icon/*" - get fetch status of icon image with specified package name
        uriMatcher.addURI(uriAuth, "app_icon", URI_APP_ICON);
        uriMatcher.addURI(uriAuth, "app_icon" + "/*", URI_APP_ICON_N);
        
        // screenshot query:
        // "app_screenshot" - get fetch status of screenshot image
        // "app_screenshot/*" - get fetch status with specified package name
        // "app_screenshot/*/#" - get fetch status of screenshot image with specified package name and image index
        uriMatcher.addURI(uriAuth, "app_screenshot", URI_APP_SCREENSHOT);
        uriMatcher.addURI(uriAuth, "app_screenshot" + "/*", URI_APP_SCREENSHOT_IL);
        uriMatcher.addURI(uriAuth, "app_screenshot" + "/*/#", URI_APP_SCREENSHOT_2L);
        
        // banner query:
        // "app_banner" - get fetch status of banner image
        // "app_banner/*" - get fetch status with specified package name
        // "app_banner/*/*" - get fetch status of banner image with specified package name and banner type
        uriMatcher.addURI(uriAuth, "app_banner", URI_APP_BANNER);
        uriMatcher.addURI(uriAuth, "app_banner" + "/*", URI_APP_BANNER_IL);
        uriMatcher.addURI(uriAuth, "app_banner" + "/*/*", URI_APP_BANNER_2L);
        
        // image files:
		// "icon_image", "screenshot_image", "banner_image" - get image file
        uriMatcher.addURI(uriAuth, "icon_image" + "/*", URI_ICON_IMAGE);
        uriMatcher.addURI(uriAuth, "screenshot_image" + "/*/#", URI_SCREENSHOT_IMAGE);
        uriMatcher.addURI(uriAuth, "banner_image" + "/*/*", URI_BANNER_IMAGE);
        
        // tracking_record query:
		// "tracking_record" - get app's tracking recorded retrieved from server
		// "tracking_record/*" - get tracking record with specified package name
		uriMatcher.addURI(uriAuth, "tracking_record", URI_TRACKING_RECORD);
		uriMatcher.addURI(uriAuth, "tracking_record" + "/*", URI_TRACKING_RECORD_N);
		
        // preference query:
        // "preference" - get preference retrieved from server
        // "preference/*" - get preference with specified key
        uriMatcher.addURI(uriAuth, "preference", URI_PREFERENCE);
        uriMatcher.addURI(uriAuth, "preference" + "/*", URI_PREFERENCE_N);
        
        // bulk_insert operation: "clearAllAndBulkInsert/*" - delete the previous records from the table, and do the bulk_inserting operation.
        uriMatcher.addURI(uriAuth, "clearAllAndBulkInsert" + "/*", URI_BULK_INSERT);
        
        // sync_result_preference query:
        // "sync_result_preference" - get synchronize result preference
        // "sync_result_preference/*" - get synchronize result preference with specified source type
        uriMatcher.addURI(uriAuth, "sync_result_preference", URI_SYNC_RESULT_PREF);
        uriMatcher.addURI(uriAuth, "sync_result_preference" + "/*", URI_SYNC_RESULT_PREF_N);        
        
		watchedUris.add(AppStatusStore.getAppStatusUri(context));
		watchedUris.add(AppStatusStore.getAppInfoUri(context));
		watchedUris.add(AppStatusStore.getPreferenceUri(context));
	}
	
	private ContentValues resetBannerStatusIfChanged(ContentValues values, String where,
			String[] whereArgs) {
		if (values == null) {
			return null;
		}
		
		String newUrl = values.getAsString("bannerUrl");
		if (newUrl == null) {
			return values;
		}
		
		Cursor cursor = getReadableDb(getContext())
				.query("AppBanner", new String[] { "bannerUrl" },
						where, whereArgs, null, null, null);
		if (cursor == null) {
			return values;
		}
		
		try {
			// If no banner image is affected by the update, then return immediately.
			if (cursor.getCount() == 0) {
				return values;
			}
			
			int index = cursor.getColumnIndex("bannerUrl");
			for (cursor.moveToPosition(-1); cursor.moveToNext();) {
				String oldUrl = cursor.getString(index);
				if (newUrl.equals(oldUrl)) {
					continue;
				}
				
				// If some banner has been changed, then reset the flag of img fetched status
				// and no longer check the remaining banners.
				values.put("bannerFetchStatus", 0);
				break;
			}
		}
		finally {
			cursor.close();
		}
		
		return values;
	}
	
	private synchronized SQLiteOpenHelper getHelper(Context context) {
		if (dbHelper == null) {
			dbHelper = DatabaseFactory.createHelper(context, "RecommendationProvider.db");
		}
		
		return dbHelper;
	}
	
	private SQLiteDatabase getWritableDb(Context context) {
		return getHelper(context).getWritableDatabase();
	}
	
	private SQLiteDatabase getReadableDb(Context context) {
		return getHelper(context).getReadableDatabase();
	}
	
	private static void notifyUris(Context context) {
		ContentResolver resolver = context.getContentResolver();
		for (Uri uri : watchedUris) {
			resolver.notifyChange(uri, null);
		}
	}

	@Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int uriId = matchUri(uri);
        int deletePrev = 0;

        String table = null;
        Context context = getContext();
        switch (uriId) {
            case URI_APP_INFO:
            case URI_APP_INFO_N:
                table = "RecommendedApp";
                break;
            
            case URI_RAW_INFO:
            case URI_RAW_INFO_N:
                table = "RawAppData";
                break;
            
            case URI_DEVICE_APP:
            case URI_DEVICE_APP_N:
                table = "DeviceApp";
                break;
                
            case URI_APP_CATEGORY:
            case URI_APP_CATEGORY_N:
                // TODO: Check if the app category table really needs to support insert operation
                throw new UnsupportedOperationException("insert() not supported for URI " + uri);
                
            case URI_APP_ICON:
            case URI_APP_ICON_N:
                table = "AppIcon";
                
                // Puts file path and status for each ContentValues object
                for (ContentValues value : values) {
                	String path = iconPath(context, value.getAsString("packageName"));
                	putChecked(value, "_data", path);
                	value.put("iconFetchStatus", 0);
                }
                
                break;
                
            case URI_ICON_IMAGE:
            case URI_SCREENSHOT_IMAGE:
            case URI_BANNER_IMAGE:
            	throw new UnsupportedOperationException("bulkInsert() not supported for URI " + uri);
            
            case URI_SYNC_RESULT_PREF:
            case URI_SYNC_RESULT_PREF_N:
            	deletePrev = 0;
                table = "SyncResultPreference";
                break;
                
            case URI_TRACKING_RECORD:
            case URI_TRACKING_RECORD_N:
            	deletePrev = 0;
            	table = "AppTrackingRecord";
            	break;
            
            case URI_PREFERENCE:
            case URI_PREFERENCE_N:
            	table = "Preference";
            	break;
            
            case URI_BULK_INSERT:
            	deletePrev = 1;
            	table = uri.getPathSegments().get(1);
            	break;
            
            case URI_APP_SCREENSHOT:
            case URI_APP_SCREENSHOT_IL:
            case URI_APP_SCREENSHOT_2L:
                table = "AppScreenshot";
                
                // Puts file path and status for each ContentValues object
                for (ContentValues value : values) {
                	String path = screenshotPath(context, value.getAsString("packageName"),
                			value.getAsInteger("screenshotIndex").intValue());
                	putChecked(value, "_data", path);
                	value.put("screenshotFetchStatus", 0);
                }
                
                break;
            
            case URI_APP_BANNER:
            case URI_APP_BANNER_IL:
            case URI_APP_BANNER_2L:
                table = "AppBanner";
                
                // Puts file path and status for each ContentValues object
                for (ContentValues value : values) {
                	String path = bannerPath(context, value.getAsString("packageName"),
                			value.getAsString("bannerType"));
                	putChecked(value, "_data", path);
                	value.put("bannerFetchStatus", 0);
                }
                
                break;
                
            default:
                return 0;
        }

        SQLiteDatabase db = getWritableDb(getContext());
        db.beginTransaction();

        try {
            // Removes the previous records when the flag is set
            if (deletePrev != 0) {
                db.delete(table, null, null);
            }
            
            int i = 0, n = values.length;
            while (i < n) {
            	if (db.insertOrThrow(table, null, values[i]) > 0) {
            		++i;
            	}
            	else {
            		throw new SQLException("Failed to insert row into " + uri);
            	}
            }

            db.setTransactionSuccessful();
            notifyUris(context);
        } finally {
            db.endTransaction();
        }

        return values.length;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int ret = 0;
        int uriId = matchUri(uri);
        String table = null;
        
        // Gets the first argument, which is a key (package name or category name),
        // and append the key to the filter if necessary
        List<String> paths = uri.getPathSegments();
        String key = paths.size() >= 2 ? paths.get(1) : null;
        switch (uriId) {
            case URI_APP_INFO_N:
            	where = appendFilter(where, "packageName", key);
            case URI_APP_INFO:
                table = "RecommendedApp";
                break;
            
            case URI_RAW_INFO_N:
            	where = appendFilter(where, "packageName", key);
            case URI_RAW_INFO:
                table = "RawAppData";
                break;
            
            case URI_DEVICE_APP_N:
            	where = appendFilter(where, "packageName", key);
            case URI_DEVICE_APP:
                table = "DeviceApp";
                break;
                
            case URI_APP_CATEGORY_N:
            	where = appendFilter(where, "rawCategory", key);
            case URI_APP_CATEGORY:
                table = "DeviceAppCategory";
                break;
                
            case URI_APP_ICON_N:
            	where = appendFilter(where, "packageName", key);
            case URI_APP_ICON:
                table = "AppIcon";
                
                // Deletes files of icons matched to the filter
                deleteFiles(table, where, whereArgs);
                
                break;
                
            case URI_ICON_IMAGE:
            case URI_BULK_INSERT:
            case URI_SCREENSHOT_IMAGE:
            case URI_BANNER_IMAGE:
            	throw new UnsupportedOperationException("delete() not supported for URI " + uri);
            
            case URI_SYNC_RESULT_PREF_N:
            	where = appendFilter(where, "sourceType", key);
            case URI_SYNC_RESULT_PREF:
                table = "SyncResultPreference";
                break;
            
            case URI_TRACKING_RECORD_N:
            	where = appendFilter(where, "packageName", key);
            case URI_TRACKING_RECORD:
            	table = "AppTrackingRecord";
            	break;
            	
            case URI_PREFERENCE_N:
            	where = appendFilter(where, "key", key);
            case URI_PREFERENCE:
            	table = "Preference";
            	break;
                
            case URI_APP_SCREENSHOT_2L:
            	where = "screenshotIndex=" + paths.get(2);
            case URI_APP_SCREENSHOT_IL:
            	where = appendFilter(where, "packageName", key);
            case URI_APP_SCREENSHOT:
            	table = "AppScreenshot";
            	
            	// Deletes files of screenshots matched to the filter
            	deleteFiles(table, where, whereArgs);
            	
                break;
                
            case URI_APP_BANNER_2L:
            	where = "bannerType=" + DatabaseUtils.sqlEscapeString(paths.get(2));
            case URI_APP_BANNER_IL:
            	where = appendFilter(where, "packageName", key);
            case URI_APP_BANNER:
                table = "AppBanner";
                
                // Deletes files of banners matched to the filter
                deleteFiles(table, where, whereArgs);
                
                break;
		}

        if (table != null) {
            ret = getWritableDb(getContext())
            		.delete(table, where, whereArgs);
        }

        return ret;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        
        int uriId = matchUri(uri);
        switch (uriId) {
            case URI_APP_INFO:
            case URI_RAW_INFO:
                type = "vnd.android.cursor.dir/x-rcmd-app-info";
                break;
                
            case URI_APP_INFO_N:
            case URI_RAW_INFO_N:
                type = "vnd.android.cursor.item/x-rcmd-app-info";
                break;
                
            case URI_APP_CATEGORY:
                type = "vnd.android.cursor.dir/x-rcmd-cat-info";
                break;
                
            case URI_APP_CATEGORY_N:
                type = "vnd.android.cursor.item/x-rcmd-cat-info";
                break;
                
            case URI_DEVICE_APP:
                type = "vnd.android.cursor.dir/x-rcmd-app-status";
                break;
                
            case URI_DEVICE_APP_N:
                type = "vnd.android.cursor.item/x-rcmd-app-status";
                break;
                
            case URI_TRACKING_RECORD:
            	type = "vnd.android.cursor.dir/x-rcmd-track-record";
            	break;
            	
            case URI_TRACKING_RECORD_N:
            	type = "vnd.android.cursor.item/x-rcmd-track-record";
            	break;
            
            case URI_APP_ICON:
                type = "vnd.android.cursor.dir/x-rcmd-app-icon";
                break;
                
            case URI_APP_ICON_N:
                type = "vnd.android.cursor.item/x-rcmd-app-icon";
                break;

            case URI_PREFERENCE:
                type = "vnd.android.cursor.dir/x-rcmd-pref";
                break;
                
            case URI_PREFERENCE_N:
                type = "vnd.android.cursor.item/x-rcmd-pref";
                break;
                
            case URI_ICON_IMAGE:
                type = IconImage.getMimeType();
                break;
                
            case URI_SCREENSHOT_IMAGE:
            	type = ScreenshotImage.getMimeType();
            	break;
            	
            case URI_BANNER_IMAGE:
            	type = BannerImage.getMimeType();
            	break;
            
            case URI_SYNC_RESULT_PREF:
            	type = "vnd.android.cursor.dir/x-rcmd-sync-result-pref";
            	break;
                
            case URI_SYNC_RESULT_PREF_N:
            	type = "vnd.android.cursor.item/x-rcmd-sync-result-pref";
            	break;
                
            case URI_APP_SCREENSHOT:
            case URI_APP_SCREENSHOT_IL:
            	type = "vnd.android.cursor.dir/x-rcmd-app-screenshot";
            	break;
            	
            case URI_APP_SCREENSHOT_2L:
            	type = "vnd.android.cursor.item/x-rcmd-app-screenshot";
            	break;
            	
            case URI_APP_BANNER:
            case URI_APP_BANNER_IL:
            	type = "vnd.android.cursor.dir/x-rcmd-app-banner";
            	break;
            	
            case URI_APP_BANNER_2L:
            	type = "vnd.android.cursor.item/x-rcmd-app-banner";
            	break;
        }
        
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null || values.size() == 0) {
            return null;
        }
        
        int uriId = matchUri(uri);
        
        boolean notifyChangeRequest = false;
        String table = null, path = null, key = null;
        switch (uriId) {
        	case URI_APP_INFO:
            case URI_APP_INFO_N:
                table = "RecommendedApp";
                key = "packageName";
                path = "app_info";
                break;
            
            case URI_RAW_INFO:
            case URI_RAW_INFO_N:
        		table = "RawAppData";
        		key = "packageName";
        		path = "raw_info";
                break;
            
            case URI_DEVICE_APP:
            case URI_DEVICE_APP_N:
            	notifyChangeRequest = true;
            	table = "DeviceApp";
            	key = "packageName";
            	path = "device_app";
                break;
            
            case URI_APP_CATEGORY:
            case URI_APP_CATEGORY_N:
            	// TODO: Check if the app category table really needs to support insert operation
            	throw new UnsupportedOperationException("insert() not supported for URI " + uri);
            
            case URI_TRACKING_RECORD:
            case URI_TRACKING_RECORD_N:
            	table = "AppTrackingRecord";
            	key = "packageName";
            	path = "tracking_record";
            	break;
            
            case URI_PREFERENCE:
            case URI_PREFERENCE_N:
            	table = "Preference";
            	key = "key";
            	path = "preference";
            	break;
            
            case URI_ICON_IMAGE:
            case URI_BULK_INSERT:
            case URI_SCREENSHOT_IMAGE:
            case URI_BANNER_IMAGE:
            	throw new UnsupportedOperationException("insert() not supported for URI " + uri);
            
            case URI_SYNC_RESULT_PREF:
            case URI_SYNC_RESULT_PREF_N:
            	table = "SyncResultPreference";
            	key = "sourceType";
            	path = "sync_result_preference";
            	break;
            
            case URI_APP_ICON:
            case URI_APP_ICON_N:
            	table = "AppIcon";
            	key = "packageName";
            	path = "app_icon";
            	break;
            	
            case URI_APP_SCREENSHOT:
            case URI_APP_SCREENSHOT_IL:
            case URI_APP_SCREENSHOT_2L:
            	table = "AppScreenshot";
            	key = "packageName";
            	path = "app_screenshot";
            	break;
            	
            case URI_APP_BANNER:
            case URI_APP_BANNER_IL:
            case URI_APP_BANNER_2L:
            	table = "AppBanner";
            	key = "packageName";
            	path = "app_banner";
            	break;
            	
            default:
            	return null;
        }
        
        Context context = getContext();
        List<String> paths = uri.getPathSegments();
        String name = paths.size() >= 2 ? paths.get(1) : null;
        
        // Checks if the argument matches with authority (package name, category name, or file name)
        // that cannot be modified later for each URI group that needs authority
        switch (uriId) {
        	case URI_APP_INFO:
        	case URI_RAW_INFO:
        	case URI_DEVICE_APP:
        	case URI_TRACKING_RECORD:
        	case URI_PREFERENCE:
        	case URI_SYNC_RESULT_PREF:
        		break;
        		
        	case URI_APP_INFO_N:
            case URI_RAW_INFO_N:
            case URI_DEVICE_APP_N:
            case URI_TRACKING_RECORD_N:
            case URI_PREFERENCE_N:
            case URI_SYNC_RESULT_PREF_N:
            	values = putChecked(values, key, name);
                break;
                
            case URI_APP_ICON_N:
            	values = putChecked(values, key, name);
            	
            case URI_APP_ICON:
            	String filePath;
            	filePath = iconPath(context, values.getAsString("packageName"));
            	putChecked(values, "_data", filePath);
            	values.put("iconFetchStatus", 0);
            	break;
            	
            case URI_APP_SCREENSHOT_2L:
            	values = putChecked(values, "screenshotIndex", paths.get(2));
            case URI_APP_SCREENSHOT_IL:
            	values = putChecked(values, key, name);
            case URI_APP_SCREENSHOT:
            	filePath = screenshotPath(context,
            			values.getAsString("packageName"),
            			values.getAsInteger("screenshotIndex").intValue());
            	putChecked(values, "_data", filePath);
                values.put("screenshotFetchStatus", 0);
            	break;
                
            case URI_APP_BANNER_2L:
                values = putChecked(values, "bannerType", paths.get(2));
            case URI_APP_BANNER_IL:
                values = putChecked(values, key, name);
            case URI_APP_BANNER:
                filePath = bannerPath(context,
                        values.getAsString("packageName"),
                        values.getAsString("bannerType"));
                putChecked(values, "_data", filePath);
                values.put("bannerFetchStatus", 0);
                break;
                
            default:
            	return null;
        }

        // Inserts the new tuple
        Uri result = null;
        long rowid = getWritableDb(context).insert(table, null, values);
        
        if (rowid >= 0) {
            if (notifyChangeRequest) {
                notifyUris(context);
            }
            
            // Returns the new URI with appended authority (such as package name) if it can be found;
            // otherwise returns the URI matched by input URI
            String authority = values.getAsString(key);
            Uri.Builder uriBuilder = ProviderConfig.getBaseUri(context).buildUpon()
            		.appendPath(path);
            
            if (!TextUtils.isEmpty(authority)) {
            	uriBuilder = uriBuilder.appendPath(authority);
            }
            
            result = uriBuilder.build();
        }
        
        return result;
    }

	@Override
	public boolean onCreate() {
		Context context = getContext();
		ProviderConfig.initialize(context);

		// Registers the URIs under the authority of this context.
		addUris(context);
		
		return false;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		StringBuilder buffer = null;
		String table = null;
		String statusCol = null;
		String path = null;
		switch (matchUri(uri)) {
			case URI_ICON_IMAGE:
				buffer = new StringBuilder();
				path = uri.getPathSegments().get(1);
				buffer.append("packageName").append('=').append(DatabaseUtils.sqlEscapeString(path));
				table = "AppIcon";
				statusCol = "iconFetchStatus";
				break;
			
			case URI_SCREENSHOT_IMAGE:
				buffer = new StringBuilder();
				List<String> paths = uri.getPathSegments();
				buffer.append("screenshotIndex").append('=').append(paths.get(2))
						.append(" AND ");
				path =  paths.get(1);
				buffer.append("packageName").append('=').append(DatabaseUtils.sqlEscapeString(path));
				table = "AppScreenshot";
				statusCol = "screenshotFetchStatus";
				break;
			case URI_BANNER_IMAGE:
				buffer = new StringBuilder();
				paths = uri.getPathSegments();
				buffer.append("bannerType").append('=').append(DatabaseUtils.sqlEscapeString(paths.get(2)))
                        .append(" AND ");
				path =  paths.get(1);
                buffer.append("packageName").append('=').append(DatabaseUtils.sqlEscapeString(path));
                table = "AppBanner";
                statusCol = "bannerFetchStatus";
                break;
			default:
				return super.openFile(uri, mode);
		}
		
		if (TextUtils.isEmpty(mode)) {
			throw new IllegalArgumentException("Must specify file mode");
		}
		
		switch (mode) {
			case "r":
				buffer.append(" AND ").append(statusCol).append('=')
						.append(3);
				break;
				
			case "w":
			case "wt":
				buffer.append(" AND ").append(statusCol).append('!')
						.append('=').append(3);
				break;

			default:
				throw new IllegalArgumentException(
						"File mode must be one of the following: \"r\", \"w\" or \"wt\"");
		}
		String where = buffer.toString();
		
		File file = null;
		Cursor cursor = getReadableDb(getContext())
				.query(table, new String[] { "_data" }, where, null, null, null, null);
		try {
			int fileCount = 0;
			if (cursor != null) {
				fileCount = cursor.getCount();
			}
			
			if (fileCount != 1) {
				throw new FileNotFoundException(
						new StringBuilder().append(fileCount == 0 ? "No entry matches "
								: "More than one entry found matching ").append(uri).toString());
			}
			
			int index = cursor.getColumnIndex("_data");
			path = null;
			if (cursor.moveToFirst() && index >= 0) {
				path = cursor.getString(index);
			}
			
			if ((path == null) || path.isEmpty()) {
				throw new FileNotFoundException("Missing file path for URI " + uri);
			}
			
			file = new File(path);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return ParcelFileDescriptor.open(file, FileModes.parse(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		
		Cursor cursor = null;
		
        int uriId = matchUri(uri);
        String table = null;
        
		// Gets the first argument, which is a key (package name or category name),
        // and append the key to the filter if necessary
        List<String> paths = uri.getPathSegments();
        String key = paths.size() >= 2 ? paths.get(1) : null;
        
        Context context = getContext();
        switch (uriId) {
            case URI_APP_INFO_N:
            	selection = appendFilter(selection, "packageName", key);
            case URI_APP_INFO:
                table = "RecommendedApp";
                break;
            
            case URI_APP_INFO_GENERAL:
            	String recommendedAppsQueryFilter = "RecommendedApp.packageName NOT IN"
            			+ " (SELECT packageName FROM DeviceApp"
            			+ " WHERE appStatus>0"
            			+ " OR appStatus=-1"
            			+ " OR (appStatus=-2 AND ("
            			+System.currentTimeMillis()+"- timeLastStateChange)< (1000 * 60 * 60 * 24 * 30) ))";
            	if (!TextUtils.isEmpty(selection)) {
            		selection = "(" + selection + ") AND ("+recommendedAppsQueryFilter+")";
            	} else {
            		selection = recommendedAppsQueryFilter;
            	}
            	table = "RecommendedApp";
            	break;
            	
            case URI_APP_INFO_REMOVED:
            	recommendedAppsQueryFilter = "RecommendedApp.packageName NOT IN"
            			+ " (SELECT packageName FROM DeviceApp"
            			+ " WHERE (appStatus=-2 AND ("
            			+System.currentTimeMillis()+"- timeLastStateChange)< (1000 * 60 * 60 * 24 * 30) ))";
            	if (!TextUtils.isEmpty(selection)) {
            		selection = "(" + selection + ") AND ("+recommendedAppsQueryFilter+")";
            	} else {
            		selection = recommendedAppsQueryFilter;
            	}
            	table = "RecommendedApp";
            	break;
            
            case URI_RAW_INFO_N:
            	selection = appendFilter(selection, "packageName", key);
            case URI_RAW_INFO:
                table = "RawAppData";
                break;
            
            case URI_DEVICE_APP_N:
            	selection = appendFilter(selection, "packageName", key);
            case URI_DEVICE_APP:
                table = "DeviceApp";
                break;
                
            case URI_APP_CATEGORY_N:
            	selection = appendFilter(selection, "rawCategory", key);
            case URI_APP_CATEGORY:
                table = "DeviceAppCategory";
                break;
                
            case URI_TRACKING_RECORD_N:
            	selection = appendFilter(selection, "packageName", key);
            case URI_TRACKING_RECORD:
            	table = "AppTrackingRecord";
            	break;
            
            case URI_PREFERENCE_N:
            	selection = appendFilter(selection, "key", key);
            case URI_PREFERENCE:
            	table = "Preference";
            	break;
            
            case URI_SYNC_RESULT_PREF_N:
            	selection = appendFilter(selection, "sourceType", key);
            case URI_SYNC_RESULT_PREF:
                table = "SyncResultPreference";
                break;
                
            case URI_APP_ICON_N:
            	selection = appendFilter(selection, "packageName", key);
            case URI_APP_ICON:
                table = "AppIcon";
                break;
                
            case URI_APP_SCREENSHOT_2L:
            	selection = "screenshotIndex=" + paths.get(2);
            case URI_APP_SCREENSHOT_IL:
            	selection = appendFilter(selection, "packageName", key);
            case URI_APP_SCREENSHOT:
            	table = "AppScreenshot";
            	break;
            	
            case URI_APP_BANNER_2L:
                selection = "bannerType=" + DatabaseUtils.sqlEscapeString(paths.get(2));
            case URI_APP_BANNER_IL:
                selection = appendFilter(selection, "packageName", key);
            case URI_APP_BANNER:
                table = "AppBanner";
                break;
                
            case URI_ICON_IMAGE:
            case URI_BULK_INSERT:
            case URI_SCREENSHOT_IMAGE:
            case URI_BANNER_IMAGE:
            	throw new UnsupportedOperationException("query() not supported for URI " + uri);
		}
        
        if (table == null) {
        	return cursor;
        }
        
		cursor = getReadableDb(context)
				.query(table, projection, selection, selectionArgs, null, null, sortOrder);

		// Sets the URI in the Cursor so that the Cursor receives notification with this URI. This URI is used as a hint.
		if (cursor != null) {
			ContentResolver cr = context.getContentResolver();
			for (Uri contentUri : watchedUris) {
				if (uri.toString().startsWith(contentUri.toString()))
					cursor.setNotificationUri(cr, uri);
			}
		}
		
		return cursor;
	}

	@Override
	public void shutdown() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Context context = getContext();
		
        int uriId = matchUri(uri);
        String table = null;
        
        boolean notifyChangeRequest = false;
        
		// Gets the first argument, which is a key (package name or category name),
        // and append the key to the filter if necessary
        List<String> paths = uri.getPathSegments();
        String key = paths.size() >= 2 ? paths.get(1) : null;
        switch (uriId) {
        	case URI_APP_INFO_N:
                selection = appendFilter(selection, "packageName", key);
                values = putChecked(values, "packageName", key);
            case URI_APP_INFO:
                table = "RecommendedApp";
                notifyChangeRequest = true;
                break;
            
            case URI_RAW_INFO_N:
            	selection = appendFilter(selection, "packageName", key);
            	values = putChecked(values, "packageName", key);
            case URI_RAW_INFO:
                table = "RawAppData";
                break;
            
            case URI_DEVICE_APP_N:
            	selection = appendFilter(selection, "packageName", key);
            	values = putChecked(values, "packageName", key);
            case URI_DEVICE_APP:
                table = "DeviceApp";
                notifyChangeRequest = true;
                break;
                
            case URI_APP_CATEGORY:
            case URI_APP_CATEGORY_N:
            	// TODO: Check if the app category table really needs to support update operation
            	throw new UnsupportedOperationException("insert() not supported for URI " + uri);
            
            case URI_PREFERENCE_N:
            	selection = appendFilter(selection, "key", key);
            	values = putChecked(values, "key", key);
            case URI_PREFERENCE:
            	table = "Preference";
            	break;
            	
            case URI_TRACKING_RECORD_N:
            	selection = appendFilter(selection, "packageName", key);
            	values = putChecked(values, "packageName", key);
            case URI_TRACKING_RECORD:
            	table = "AppTrackingRecord";
            	break;
            	
            case URI_ICON_IMAGE:
            case URI_BULK_INSERT:
            case URI_SCREENSHOT_IMAGE:
            case URI_BANNER_IMAGE:
            	throw new UnsupportedOperationException("update() not supported for URI " + uri);
            	
            case URI_SYNC_RESULT_PREF_N:
            	selection = appendFilter(selection, "sourceType", key);
                values = putChecked(values, "sourceType", key);
            case URI_SYNC_RESULT_PREF:
                table = "SyncResultPreference";
                break;
            
            case URI_APP_ICON_N:
            	selection = appendFilter(selection, "packageName", key);
            	values = putChecked(values, "packageName", key);
            
            case URI_APP_ICON:
                table = "AppIcon";
                
                // Resets the flags of image fetched status of the images associated
                // with the changed entries in the table.
                values = resetIconStatusIfChanged(values, selection, selectionArgs);
                
                break;
                
            case URI_APP_SCREENSHOT_2L:
            	selection = "screenshotIndex=" + paths.get(2);
            case URI_APP_SCREENSHOT_IL:
            	selection = appendFilter(selection, "packageName", key);
                values = putChecked(values, "packageName", key);
            case URI_APP_SCREENSHOT:
                table = "AppScreenshot";

                // Resets the flags of image fetched status of the images associated
                // with the changed entries in the table.
                values = resetScreenshotStatusIfChanged(values, selection, selectionArgs);

                break;
                
            case URI_APP_BANNER_2L:
                selection = "bannerType=" + DatabaseUtils.sqlEscapeString(paths.get(2));
            case URI_APP_BANNER_IL:
                selection = appendFilter(selection, "packageName", key);
                values = putChecked(values, "packageName", key);
            case URI_APP_BANNER:
                table = "AppBanner";

                // Resets the flags of image fetched status of the images associated
                // with the changed entries in the table.
                values = resetBannerStatusIfChanged(values, selection, selectionArgs);

                break;
                
            default:
                return 0;
        }
        
        final SQLiteDatabase db = getWritableDb(context);
        int count = db.update(table, values, selection, selectionArgs);
        if (notifyChangeRequest && count > 0) {
        	notifyUris(context);
        }
        return count;
	}
}
