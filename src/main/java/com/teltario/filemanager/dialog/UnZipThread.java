/*
 * Extracts one zip entry into a preview file under the host fragment's cache directory on a
 * background thread, reading the archive, entry name, encoding and target name from fields on the
 * host UnZipDialogFragment. run marks the host as opening and calls extractToCache, which copies
 * the entry in 4096-byte chunks and ends by posting a result message to the host's handler. cancel
 * may be called from another thread; the copy loop checks its flag after each chunk read and
 * aborts through the normal failure path.
 */
package com.teltario.filemanager.dialog;

import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

class UnZipThread implements Runnable {
	/**
	 * Volatile so a cancel set on another thread is seen by the copy loop without extra locking.
	 */
	private volatile boolean cancelled;

	final UnZipDialogFragment host;

	UnZipThread(UnZipDialogFragment fragment){
		this.host = fragment;
		this.cancelled = false;
	}

	/**
	 * Errors are only printed. The finally block sends message 3 even after a failure or a cancel,
	 * so the fragment always leaves its loading state; its arg1 is 1 then, and nothing is opened.
	 */
	private void extractToCache(final VFile file) {
		ZipFile zipFile = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		// Set only after every close has succeeded, so a failure while closing also reports
		// failure.
		boolean extracted = false;
		try {
			zipFile = new ZipFile(file, host.encoding);
			ZipEntry zipEntry = zipFile.getEntry(host.entryName);

			if (host.cacheDir == null) {
				throw new IOException("external cache storage is not available");
			} else {
				// Assigned before the copy starts, so host.previewFile points at the target even
				// when extraction later fails.
				host.previewFile = new LocalVFile(host.cacheDir + "/.pfile", host.extractedFileName);

				if (!host.previewFile.getParentDir().exists()) {
					host.previewFile.getParentDir().mkdirs();
					// The .nomedia marker goes into the cache directory itself, and only on the
					// run that first creates the .pfile folder.
					new LocalVFile(host.cacheDir, ".nomedia").createNewFile();
				}
				bis = new BufferedInputStream(
						zipFile.getInputStream(zipEntry));
				bos = new BufferedOutputStream(new FileOutputStream(host.previewFile), 4096);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
					// Checked after a chunk has been read, so a cancel that arrives after the last
					// read lets the copy finish; for example, a 10000-byte entry is read as 4096,
					// 4096 and 1808 bytes before -1.
					if (cancelled) {
						throw new IOException("cancel thread");
					}
					bos.write(buffer, 0, len);
				}
				bos.flush();
				zipFile.close();
				bos.close();
				bis.close();
				extracted = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bos, bis, zipFile);
			// message 3 tells the fragment that loading has ended, arg1 1 on failure
			Message message = host.handler.obtainMessage(3, extracted ? 0 : 1, 0);
			host.handler.sendMessage(message);
		}
	}

	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public void run() {
		// Set before extraction begins, on the worker thread, and not reset here.
		host.isOpening = true;
		extractToCache(host.zipFile);
		Log.i("UnZipDialogFragment", "loading thread is terminated");
	}
}
