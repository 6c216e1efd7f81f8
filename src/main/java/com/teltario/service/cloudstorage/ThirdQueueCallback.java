/*
 * Completion listener for a task from the tertiary tier: it frees one tertiary slot, marks the
 * task finished in its queue, then dispatches again.
 */
package com.teltario.service.cloudstorage;

final class ThirdQueueCallback implements com.teltario.service.cloudstorage.CompletionListener {
	final TaskQueue queue;
	final CloudTask task;
	
	ThirdQueueCallback(TaskQueue queue, CloudTask cloudTask) {
		this.queue = queue;
		this.task = cloudTask;
	}
	
	@Override
	public void onComplete(final int n) {
		++TaskScheduler.tertiaryAvailableSlots;
	    this.queue.finish(this.task);
		TaskScheduler.dispatchTertiary();
	}
}
