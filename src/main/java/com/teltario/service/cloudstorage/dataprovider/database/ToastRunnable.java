package com.teltario.service.cloudstorage.dataprovider.database;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

class ToastRunnable implements Runnable {
	final DatabaseAutoTester outer;
	final String message;

	ToastRunnable(DatabaseAutoTester mouter, String msg) {
		this.outer = mouter;
		this.message = msg;
	}

	@Override
	public void run() {
		// Shows the toast on the main thread's looper, so this thread need not run a looper of its
		// own.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(outer.context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
