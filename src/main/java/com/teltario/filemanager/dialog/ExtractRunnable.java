/*
 * Extracts the one archive entry whose name, with slashes normalized, equals
 * fragment.previewEntryPath, writing it to previewFile under the cache directory. It reads headers
 * in order, stops at the match, and always ends by sending message 3 to fragment.handler. That
 * message's arg1 tells DialogHandler whether to open the file. cancel() can stop the scan from
 * another thread.
 */
package com.teltario.filemanager.dialog;

import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.utility.LocalVFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ExtractRunnable implements Runnable {
	final UnRarDialogFragment fragment;
	/**
	 * Volatile so a cancel() from another thread is seen by the loop; it is checked only between
	 * headers, not during extractFile.
	 */
	private volatile boolean cancelled;

	ExtractRunnable(UnRarDialogFragment dialog) {
		this.fragment = dialog;
		cancelled = false;
	}

	private void extractEntry(File arc) {
		com.github.junrar.Archive rar = null;
		boolean extracted = false;
		try {
			if (fragment.cacheDir == null) {
				// Thrown only to reach the finally block, which still posts message 3 (as failed).
				throw new IOException("external cache storage is not available");
			}

			fragment.previewFile = new LocalVFile(fragment.cacheDir + "/" + ".pfile",
					fragment.previewFileName);
			if (!fragment.previewFile.getParentVFile().exists()) {
				fragment.previewFile.getParentVFile().mkdirs();
				(new LocalVFile(fragment.cacheDir, ".nomedia")).createNewFile();
			}

			rar = new com.github.junrar.Archive(arc);
			com.github.junrar.rarfile.FileHeader header = rar.nextFileHeader();
			while (header != null) {
				if (cancelled)
					throw new IOException("cancel thread");

				String entryName;
				if (header.isUnicode()) {
					entryName = header.getFileNameW().trim();
				} else {
					entryName = header.getFileNameString().trim();
				}
				// Backslashes become slashes so names compare equal to previewEntryPath, e.g.
				// "docs\a.txt" matches "docs/a.txt".
				entryName = entryName.replaceAll("\\\\", "/");

				if (entryName.equals(fragment.previewEntryPath)) {
					// A matching directory ends the scan with extracted still false, so the
					// handler gets arg1 1 and opens nothing.
					if (header.isDirectory()) {
						break;
					}

					Log.d("UnRarDialogFragment",
							"unrar entry file :" + fragment.previewFile.getPath());
					FileOutputStream out = new FileOutputStream(fragment.previewFile);
					try {
						rar.extractFile(header, out);
						extracted = true;
						break;
					} finally {
						out.close();
					}
				}
				header = rar.nextFileHeader();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rar != null) {
				try {
					rar.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// always notify the handler; arg1 is 1 when extraction failed or was cancelled
			Message message = fragment.handler
					.obtainMessage(3, extracted ? 0 : 1, 0);
			fragment.handler.sendMessage(message);
		}
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		// Set here and cleared by DialogHandler when message 3 arrives.
		fragment.isLoading = true;
		extractEntry(fragment.rarFile);
		Log.i("UnRarDialogFragment", "loading thread is terminated");
	}
}
