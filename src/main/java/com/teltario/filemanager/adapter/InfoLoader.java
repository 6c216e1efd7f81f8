/*
 * Gathers size info for callers. Plain files get their length posted straight back through
 * InfoHandler, while directories are pushed onto a stack for one low-priority worker thread. Queue
 * and thread changes happen under lock.
 */
package com.teltario.filemanager.adapter;

import com.teltario.filemanager.utility.FileInfo;
import com.teltario.filemanager.utility.VFile;

public class InfoLoader {
	final Object       lock    = new Object();
	InfoHandler        handler = null;
	Thread             thread  = null;
	private InfoRequestStack queue   = null;
	private InfoWorker     worker  = null;
	
	public InfoLoader() {
		handler = new InfoHandler(this);
		queue   = new InfoRequestStack(this);
		worker  = new InfoWorker(this, queue);
	}
	
	private void startThread() {
        // Only one worker thread is made; later loads reuse it while thread stays non-null.
        if (thread == null) {
            thread = new Thread(worker);
            thread.setName("Info-Thread");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
	}
	
	public void load(VFile file, boolean clear, IconLoadCallback callback) {
 		synchronized (lock) {
			// With clear set, pending directory requests are dropped and the running worker is
			// told to cancel.
			if (clear) {
				queue.clear();
				worker.cancel();
			}
			
			InfoRequest request = new InfoRequest(this);
			request.file        = file;
			request.callback    = callback;
			
			// Plain files are answered at once; directories go to the worker thread
			if (file.isDirectory() == false) {
				FileInfo info     = new FileInfo();
				info.dirCount = 0;
				info.totalSize = file.length();
				request.info      = info;
				// Any undelivered update is removed, so only the latest plain-file result reaches
				// its callback.
				handler.removeMessages(InfoHandler.MSG_UPDATE);
				handler.sendMessage(handler.obtainMessage(InfoHandler.MSG_UPDATE, request));
				return;
			}
			queue.push(request);
			startThread();
		}
	}
}
