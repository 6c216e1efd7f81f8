/*
 * Decides on a background thread whether a cached copy of a download can be reused. It hashes the
 * cached file with SHA-512 and compares the hex string with the stored cacheMd5 value. Back on the
 * UI thread it clears the owning DropBoxIOTask's checksumTask reference. Then, unless that task
 * was cancelled or paused in the meantime, it either starts the thumbnail step on the cached path
 * or falls back to a full download through executeDownloadFile.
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

class CheckDownloadTask extends AsyncTask<Void, Long, Boolean> {
	final DropBox dropBox;
	final CacheData cacheData;
	final DropBoxIOTask ioTask;

	CheckDownloadTask(DropBox dropBox, CacheData cacheData, DropBoxIOTask ioTask) {
		this.dropBox = dropBox;
		this.cacheData = cacheData;
		this.ioTask = ioTask;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// A null, empty or missing cache path skips hashing entirely and returns false, which
		// leads to a fresh download.
		if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
				&& new File(cacheData.cachePath).exists()) {
			Log.d("DropBox.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);

			DigestInputStream in = null;
			String str_digest = null;
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-512");
				in = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), digest);
				byte[] buffer = new byte[256 * 1024];
				// The whole file is streamed through the digest in 256 KB chunks; the loop also
				// stops once the AsyncTask is cancelled.
				while (in.read(buffer) > 0 && !isCancelled())
					;

				byte[] hex_digest = in.getMessageDigest().digest();
				str_digest = dropBox.toHexString(hex_digest);
				if (DropBox.DEBUG2) {
					Log.d("DropBox.java", "md5:" + str_digest);
				}
			} catch (NoSuchAlgorithmException e) {
				Log.e("DropBox.java", e.toString());
			} catch (IOException e) {
				Log.e("DropBox.java", e.toString());
			} catch (Exception e) {
				Log.e("DropBox.java", e.toString());
			} finally {
				try {
					in.close();
				} catch (Exception e) {

				}
			}

			// Any failure while hashing leaves str_digest null, so the comparison fails and false
			// is returned, as it is when no stored value exists.
			if (cacheData.cacheMd5 != null && cacheData.cacheMd5.length() > 0
					&& cacheData.cacheMd5.equals(str_digest)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (DropBox.DEBUG2) {
			Log.d("DropBox.java", "executeDownLoad result:" + result);
		}
		ioTask.checksumTask = null;
		if (!ioTask.isCanceled() && !ioTask.isPaused()) {
			if (result) {
				// Do not need download.
				dropBox.startThumbnailTask(ioTask, cacheData.cachePath);
			} else {
				dropBox.executeDownloadFile(ioTask);
			}
		}
	}
}
