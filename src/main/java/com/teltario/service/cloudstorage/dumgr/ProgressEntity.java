/*
 * Wraps an outgoing HTTP entity so that writing its body passes through a ProgressOutputStream.
 * That stream counts the bytes against getContentLength, reports each write to the listeners, and
 * aborts once the owning UploadTask2 is cancelled.
 */
package com.teltario.service.cloudstorage.dumgr;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import com.dropbox.client2.ProgressListener;

class ProgressEntity extends HttpEntityWrapper {

	/**
	 * The null-list check below runs only when assertions are enabled for the DropBox class;
	 * otherwise any list is accepted.
	 */
	private static final boolean assertionsDisabled = !DropBox.class
			.desiredAssertionStatus();

	final UploadTask2 owner;

	final List<ProgressListener> listeners;

	ProgressEntity(UploadTask2 task, HttpEntity wrapped,
			List list) {
		super(wrapped);
		owner = task;
		if (!assertionsDisabled && list == null) {
			throw new AssertionError();
		} else {
			listeners = list;
			return;
		}
	}

	@Override
	public void writeTo(OutputStream outputstream) throws IOException {
		ProgressOutputStream progressoutputstream = new ProgressOutputStream(
				owner, outputstream, getContentLength(), listeners);
		wrappedEntity.writeTo(progressoutputstream);
		// consumeContent runs after the full body is written, so the wrapped entity's content is
		// released only once it has been sent.
		wrappedEntity.consumeContent();
	}
}
