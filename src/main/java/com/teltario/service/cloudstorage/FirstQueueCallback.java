/*
 * Completion listener for a task from the primary tier: it frees one primary slot, marks the task
 * finished in its queue, then dispatches again.
 */
package com.teltario.service.cloudstorage;

final class FirstQueueCallback implements com.teltario.service.cloudstorage.CompletionListener {
	final TaskQueue queue;
	final CloudTask task;
	
	FirstQueueCallback(TaskQueue queue, CloudTask cloudTask) {
		this.queue = queue;
		this.task = cloudTask;
	}
	
	@Override
	public void onComplete(final int n) {
		++TaskScheduler.primaryAvailableSlots;
	    this.queue.finish(this.task);
		TaskScheduler.dispatchPrimary();
	}
}
