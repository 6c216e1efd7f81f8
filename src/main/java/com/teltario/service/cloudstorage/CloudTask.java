package com.teltario.service.cloudstorage;

import android.os.AsyncTask;
import android.os.Messenger;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.teltario.service.cloudstorage.common.MsgObj;

/**
 * One request of a client to a cloud handler, run by a TaskScheduler tier. The request and the
 * client's Messenger, where the handler sends its reply, stay with the task.
 */
public abstract class CloudTask extends AsyncTask<Object, Object, Object> {
	private final MsgObj msgObj;
	private final Messenger messenger;
	private CompletionListener completionListener;

	public CloudTask(final MsgObj msgObj, final Messenger messenger) {
		this.msgObj = msgObj;
		this.messenger = messenger;
	}

	public MsgObj getMsgObj() {
		return msgObj;
	}

	public Messenger getMessenger() {
		return messenger;
	}

	public void setCompletionListener(final CompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	/** True once the task was cancelled; a handler then answers with error 8 instead of working. */
	public boolean isAborted() {
		return isCancelled();
	}

	/**
	 * Reports -1 when the work ended in an authorization request, 1 for Boolean true and 0 for
	 * anything else.
	 */
	@Override
	protected void onPostExecute(final Object result) {
		if (completionListener == null) {
			return;
		}
		if (result instanceof UserRecoverableAuthIOException) {
			completionListener.onComplete(-1);
		} else if (result instanceof Boolean && (Boolean) result) {
			completionListener.onComplete(1);
		} else {
			completionListener.onComplete(0);
		}
	}

	/** A cancelled task ends too, so its tier gets its slot back. */
	@Override
	protected void onCancelled(final Object result) {
		if (completionListener != null) {
			completionListener.onComplete(0);
		}
	}
}
