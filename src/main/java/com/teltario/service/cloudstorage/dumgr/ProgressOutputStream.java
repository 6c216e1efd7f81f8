/*
 * Counts the bytes of an upload body as they pass through to the underlying stream. Each write
 * first checks whether the owning UploadTask2 is cancelled. If it is, the write throws
 * IOException("canceled") instead, which ends the HTTP transfer. Otherwise the bytes are written,
 * bytesWritten grows, and every listener receives (bytesWritten, totalBytes).
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.dropbox.client2.ProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

class ProgressOutputStream extends FilterOutputStream {

	private static final String TAG = "DropBox.java";

	/**
	 * The checks against negative totals, a null list and overcounting are active only when
	 * assertions are enabled for DropBox.
	 */
	private static final boolean assertionsDisabled = !DropBox.class
			.desiredAssertionStatus();

	final UploadTask2 owner;

	final List<ProgressListener> listeners;

	long bytesWritten;

	long totalBytes;

	public ProgressOutputStream(UploadTask2 task,
			OutputStream outputstream, long totalBytes2, List list) {
		super(outputstream);
		owner = task;
		if (!assertionsDisabled && totalBytes2 < 0L) {
			throw new AssertionError();
		}
		if (!assertionsDisabled && list == null) {
			throw new AssertionError();
		} else {
			listeners = list;
			bytesWritten = 0L;
			totalBytes = totalBytes2;
			return;
		}
	}

	private void notifyListeners() {
		if (!assertionsDisabled && bytesWritten > totalBytes) {
			throw new AssertionError();
		}
		
		// Listeners are called synchronously on the writing thread, so a slow listener slows the
		// upload itself.
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			ProgressListener l = (ProgressListener) iterator.next();
			l.onProgress(bytesWritten, totalBytes);
		}
	}

	
	public void write(int ibyte) throws IOException
	{
		if(!owner.isCancelled())
		{
			out.write(ibyte);
			bytesWritten= bytesWritten+1L;
			notifyListeners();
		}
		else {
			if(DropBox.DEBUG2) Log.d(TAG,"cancel write");
			throw new IOException("canceled");
		}
	}

	/**
	 * Writes straight to out instead of going through the three-argument form, so each chunk is
	 * counted once and reported once. FilterOutputStream's inherited version would route every
	 * byte through write(int).
	 */
	public void write(byte data[]) throws IOException
	{
		if(!owner.isCancelled()){
			out.write(data);
	        bytesWritten = bytesWritten + (long)data.length;
	        notifyListeners();
		}
		else {
			if(DropBox.DEBUG2) Log.d(TAG,"cancel write");
			throw new IOException("canceled");
		}
	}

	public void write(byte data[], int offset, int len) throws IOException
	{
		if(!owner.isCancelled()){
			out.write(data, offset, len);
	        bytesWritten = bytesWritten + (long)len;
	        notifyListeners();
		}
		else {
			if(DropBox.DEBUG2) Log.d(TAG,"cancel write");
			throw new IOException("canceled");
		}
	}

}
