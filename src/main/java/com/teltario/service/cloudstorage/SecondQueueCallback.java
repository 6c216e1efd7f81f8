/*
 * Completion listener for a task from the secondary tier: it frees one secondary slot, marks the
 * task finished in its queue, then dispatches again.
 */
package com.teltario.service.cloudstorage;

final class SecondQueueCallback implements com.teltario.service.cloudstorage.CompletionListener {
	final TaskQueue queue;
	final CloudTask task;
	
	SecondQueueCallback(TaskQueue queue, CloudTask cloudTask) {
		this.queue = queue;
		this.task = cloudTask;
	}
	
	@Override
	public void onComplete(final int n) {
		++TaskScheduler.secondaryAvailableSlots;
	    this.queue.finish(this.task);
		TaskScheduler.dispatchSecondary();
	}
}
