/*
 * Runs in the background to hash the cached file at cacheData.cachePath with SHA-512 and compare
 * the hex result with cacheData.cacheMd5. Back on the main thread, a match reuses the cache
 * through drive.updateDirectory; otherwise drive.executeDownloadFile starts a fresh download.
 * doInBackground and onPostExecute only delegate to verifyChecksum and onChecksumResult.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks whether the cached copy of a file matches the expected SHA-512 digest,
 * so that it can be reused instead of downloading the file again.
 */
class ChecksumVerifyTask extends AsyncTask<Void, Long, Boolean> {
	
	final GoogleDrive drive;
	final CacheData cacheData;
	final DriveIOTask task;
	final com.google.api.services.drive.Drive driveService;
	final MsgObj message;
	
	ChecksumVerifyTask(GoogleDrive gd, CacheData cache, DriveIOTask ioTask, com.google.api.services.drive.Drive service, MsgObj msg) {
		super();
		drive = gd;
		cacheData = cache;
		task = ioTask;
		driveService = service;
		message = msg;
	}
	
	/**
	 * Returns true only when all of these hold: the path is non-empty, the file exists, the stored
	 * digest is non-empty, and it equals the computed hex string. Any exception leaves downloadMd5
	 * null, so the result is false.
	 */
	protected Boolean verifyChecksum(Void... params) {
		if(cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
			Log.d("GoogleDrive.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
			
			DigestInputStream dis = null;
			String downloadMd5 = null;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-512");
				dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
				// Reading through DigestInputStream feeds every byte read into md. The loop ends
				// at end of file or on cancellation; in the second case the digest covers only the
				// bytes read so far.
				byte[] buffer = new byte[256 * 1024];
				while(dis.read(buffer) > 0 && !isCancelled());
				
				downloadMd5 = drive.toHexString(dis.getMessageDigest().digest());
				if (GoogleDrive.debugLog) {
					Log.d("GoogleDrive.java", "md5:" + downloadMd5);
				}
			} catch (NoSuchAlgorithmException e) {
				Log.e("GoogleDrive.java", e.toString());
			} catch (IOException e) {
				Log.e("GoogleDrive.java", e.toString());
			} catch (Exception e) {
				Log.e("GoogleDrive.java", e.toString());
			} finally {
				try {
					// If opening the file or getting the digest failed, dis is still null, and the
					// resulting exception is swallowed by the empty catch.
					dis.close();
				} catch (Exception e) {
				}
			}
			
			String cacheMd5 = cacheData.cacheMd5;
			if(cacheMd5 != null && cacheMd5.length() > 0 && cacheMd5.equals(downloadMd5)) {
				return true;
			}
		}
		
		return false;
	}
	
	protected void onChecksumResult(Boolean result) {
		if (GoogleDrive.debugLog) {
			Log.d("GoogleDrive.java", "executeDownLoad result:" + result);
		}
		// Cleared first, so a later cancel() or pause() on task no longer cancels this finished
		// AsyncTask.
		task.tertiaryOperation = null;
		// If the owning transfer was cancelled or paused during hashing, neither the cache is used
		// nor a download started.
		if (task.isCancelled() || task.isPaused()) {
			return;
		}
		if(result == true) {
			drive.updateDirectory(task, cacheData.cachePath);
		} else {
			drive.executeDownloadFile(task, driveService, message);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return verifyChecksum(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onChecksumResult(result);
	}
}
