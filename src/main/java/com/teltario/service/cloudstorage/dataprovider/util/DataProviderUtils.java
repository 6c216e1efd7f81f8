/*
 * Gathers static helpers for the data provider: mapping account type strings to numeric ids,
 * building thumbnail file names, writing a bitmap to a file as JPEG, and comparing strings that
 * may be null. None of them keeps state between calls.
 */
package com.teltario.service.cloudstorage.dataprovider.util;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.util.Log;

import com.teltario.service.cloudstorage.dataprovider.model.PairInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Data provider utils.
 */
public class DataProviderUtils {
	private static String TAG = "DataProviderUtils";

	/**
	 * Get account type id defined in DataProvider.
	 * 
	 * @param accountName
	 *            account name
	 * @param accountType
	 *            account type
	 * @return account type id in DataProvider account type id,-1 refer to account unknow.
	 */
	public static int getAccountTypeId(String accountName, String accountType) {
		// Stays -1 when either argument is null or the type matches none of the strings below;
		// matching ignores case, and the account name only has to be non-null.
		int typeId = -1;
		if (accountName != null && accountType != null) {
			if (accountType.equalsIgnoreCase("com.teltario.asusservice.aws")) {
				typeId = 5;
			} else if (accountType.equalsIgnoreCase("com.teltario.asusservice.aae")) {
				typeId = 6;
			} else if (accountType.equalsIgnoreCase("com.teltario.service.authentication.dbx")) {
				typeId = 3;
			} else if (accountType.equalsIgnoreCase("com.teltario.service.authentication.sd")) {
				typeId = 4;
			} else if (accountType.equalsIgnoreCase("oauth2: https://www.googleapis.com/auth/drive")) {
				typeId = 2;
			} else if (accountType.equalsIgnoreCase("com.teltario.service.authentication.bd")) {
				typeId = 7;
			} else if (accountType.equalsIgnoreCase("com.teltario.service.authentication.auc")) {
				typeId = 8;
			}
		}
		return typeId;
	}

	/**
	 * Convert an account into an account info object.
	 * 
	 * @param account
	 *            input account object.
	 * @return an account info object of account.
	 */
	public static PairInfo toAccountInfo(Account account) {
		if (account == null)
			return null;

		PairInfo info = new PairInfo();
		info.text = account.name;
		info.label = account.name;
		// Type strings are compared exactly, with case, unlike in getAccountTypeId; an unknown
		// type gives code -1 while text and label still carry the account name.
		if ("com.dropbox.android.account".equals(account.type)) {
			info.code = 3;
		} else if ("com.google".equals(account.type)) {
			info.code = 2;
		} else if ("com.teltario.account.skydriver".equals(account.type)) {
			info.code = 4;
		} else if ("com.teltario.account.asusservice".equals(account.type)) {
			info.code = 5;
		} else if ("com.teltario.account.aucloud".equals(account.type)) {
			info.code = 8;
		} else {
			info.code = -1;
		}
		return info;
	}

	public static String getLastSegment(String path){
		if(path == null)
			return null;
		// split drops trailing empty strings, so '/a/b/' gives 'b', and '/' gives an empty array,
		// which is returned as '/'.
		String[] array = path.split("/");
		return array.length == 0 ? "/" : array[array.length - 1];
	}
	
	/**
	 * Joins label, file name and localtype after the tmpthumbnail prefix, so label x, name a.jpg
	 * and type 1 give tmpthumbnail_x_a.jpg_1, then passes that through FileNameEncoder.encodeName.
	 */
	public static String getThumbnailName(String label, String fileName, int localtype) {
		return FileNameEncoder.encodeName(String.format("tmpthumbnail_%s_%s_%s", label, fileName,
				localtype));
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 100 and flushes; the stream is closed in finally, where
	 * a close failure is only logged, while errors from opening or flushing the file propagate.
	 */
	public static void saveBitmapToFile(Bitmap bitmap, File file) throws IOException{
		OutputStream outputStream = null;
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		try {	
			outputStream = new FileOutputStream(file);
			bitmap.compress(format, 100, outputStream);
			if (bitmap != null && !bitmap.isRecycled()) {
			}
			outputStream.flush();
		} finally {
			try {
				outputStream.close();
			} catch (Exception e) {
				Log.d(TAG, "saveBitmaoToFile exception:"
						+ e.getMessage());
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Puts a fixed prefix and the .cloud extension around the encoded thumbnail name.
	 */
	public static String getThumbnailFileName(String label, String fileName, int localtype) {
		return "AsusDP_" + getThumbnailName(label, fileName, localtype) + ".cloud";
	}
	
	/**
	 * Two nulls count as equal, and a null never equals a non-null string.
	 */
	public static boolean isEqual(String a, String b) {
		return (a != null ? (a.equals(b)) : b == null);
	}
}
