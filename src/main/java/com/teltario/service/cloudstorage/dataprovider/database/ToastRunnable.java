package com.teltario.service.cloudstorage.dataprovider.database;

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
		// Gives this thread a looper so a toast can be shown from it; loop() then keeps the thread
		// blocked.
		Looper.prepare();
		Toast.makeText(outer.context, message, Toast.LENGTH_SHORT).show();
		Looper.loop();
	}
}
