package com.teltario.apprecommend.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background thread that runs the download services' tasks in the order they come. */
class TaskExecutor {
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	static void execute( Runnable task ) {
		executor.execute(task);
	}
}
