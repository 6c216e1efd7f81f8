/*
 * Delivers info results on the thread that created the handler, passing each request's FileInfo to
 * its callback.
 */
package com.teltario.filemanager.adapter;

import android.os.Handler;
import android.os.Message;

class InfoHandler extends Handler {
	static final int MSG_UPDATE = 0;
	
	final InfoLoader loader;
	InfoHandler(InfoLoader _loader) {
		super();
		loader = _loader;
	}
	
	@Override
	public void handleMessage(Message msg) {
	
		switch(msg.what) {
		case MSG_UPDATE:
			InfoRequest request = (InfoRequest)msg.obj;
			// Requests without a callback are dropped silently.
			if (request.callback != null) {
				request.callback.onInfoLoaded(request.info);
			}
			break;
		}
	}
}
