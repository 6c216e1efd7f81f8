/*
 * Decides whether a cached copy of a file can replace a fresh download. In the background it
 * hashes the cached file with SHA-512 and compares the hex digest with the one stored in the cache
 * data. Back on the UI thread, the boolean result picks the next step of the shared IO task. A
 * match sends the cache path to the storage's file check, and anything else starts a download,
 * unless the task was cancelled or paused in the meantime.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.net.api.ApiConfig;

class CacheVerifyTask extends AsyncTask<Void, Integer, Boolean> {
	final AsusWebStorageIOTask task;
	final ApiConfig account;
	final CacheData cacheData;
	final AsusWebStorage storage;
	
	CacheVerifyTask(AsusWebStorage storage, CacheData cacheData, AsusWebStorageIOTask task, ApiConfig account) {
		this.storage = storage;
		this.cacheData = cacheData;
		this.task = task;
		this.account = account;
	}
	
    @Override
    protected Boolean doInBackground(Void... arg) {
		// Hashing only happens when the cache path is non-null, non-empty and names an existing
		// file; otherwise the result is false and a download follows.
		if(cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath).exists())) {
			Log.d("AsusWebStorage.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
			String md5 = null;
			
			DigestInputStream digestInputStream = null;
			try {
				MessageDigest md5Digest = MessageDigest.getInstance("SHA-512");
				digestInputStream = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md5Digest);
		        // The DigestInputStream feeds each byte it reads into the digest, so the 256 KB
		        // buffer contents are discarded; on cancellation the loop stops early and the
		        // digest covers only the bytes read so far.
		        int chunkSize = 256 * 1024;
		        byte[] buf = new byte[chunkSize];
		        while(digestInputStream.read(buf) > 0) {
		        	if(isCancelled()) {
		        		if(AsusWebStorage.debug) {
		        			Log.d("AsusWebStorage.java", "222");
		        		}
		        		break;
		        	}
		        }
		        byte[] sha512 = digestInputStream.getMessageDigest().digest();
		        // md5 holds the hex form of the SHA-512 digest produced by the storage's
		        // toHexString.
		        md5 = storage.toHexString(sha512);
				if(AsusWebStorage.debug) { Log.d("AsusWebStorage.java", "md5:" + md5); }
			} catch (NoSuchAlgorithmException e) {
				Log.e("AsusWebStorage.java", "NoSuchAlgorithmException:" + e.toString());
			} catch (IOException e) {
				Log.e("AsusWebStorage.java", "IOException:" + e.toString());
			} catch (Exception e) {
				Log.e("AsusWebStorage.java", "Exception:" + e.toString());
			} finally {
				try {
					digestInputStream.close();
				} catch (Exception e) { }
			}
			
			// Any exception above leaves md5 null, so equals fails and the result is false; a null
			// or empty stored digest also gives false.
			if(cacheData.cacheMd5 != null && cacheData.cacheMd5.length() > 0 && cacheData.cacheMd5.equals(md5)) {
				return true;
			}
		}
		return false;
	}

    protected void onPostExecute(Boolean result) {		
		if(AsusWebStorage.debug) {
			Log.d("AsusWebStorage.java", "executeDownLoad result:" + result);
		}
		// The reference is cleared before the cancel/pause check, so the task drops this finished
		// job on every path.
		task.verifyOperation = null;
		if (task.isCancelled() || task.isPaused()) {
			return;
		}
		if(result) {
			storage.executeTaskFileCheck(task, cacheData.cachePath);
		}
		else {
			storage.executeDownloadFile(task, account);
		}
	}
}
