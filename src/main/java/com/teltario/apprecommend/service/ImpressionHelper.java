package com.teltario.apprecommend.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The impression URLs waiting to be sent; a flush sends each and keeps the ones that failed. */
class ImpressionHelper {
	private static final String TAG = "ImpressionHelper";
	private final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();

	ImpressionHelper( Context context ) {
	}

	void add( String impressionUrl ) {
		pending.add(impressionUrl);
	}

	void flush( Context context ) {
		for (Iterator<String> urls = pending.iterator(); urls.hasNext();) {
			String url = urls.next();
			try {
				SyncTask.request(url, null, 0);
				urls.remove();
			}
			catch (IOException e) {
				Log.w(TAG, "impression not sent: " + url, e);
			}
		}
	}

	boolean isEmpty() {
		return pending.isEmpty();
	}
}
