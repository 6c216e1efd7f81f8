/*
 * Base for background tasks that carry a CloudClient, a request MsgObj, a Messenger for replies
 * and an HcConnection session. doInBackground forwards to runInBackground, which subclasses
 * override and which returns null here.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Messenger;

import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.common.MsgObj;

public abstract class MessengerTask extends UserTask {
    
	public HcConnection session;
	public MsgObj message;
	public boolean retryEnabled = false;
	public int retryCount;
    public MessengerTask(CloudClient client, MsgObj message, Messenger mMessenger,
                        HcConnection sessionObj) {
		this( client, message, mMessenger, sessionObj , false);
	}
	/**
	 * The local flag is kept in isLocal, and the four-argument constructor passes false.
	 */
	public MessengerTask(CloudClient client, MsgObj message, Messenger mMessenger,
			HcConnection sessionObj , boolean local) {
		super(client, message, mMessenger);
		    
		this.session = sessionObj;
		this.message = message;
		this.replyTo2 = mMessenger;
		this.isLocal = local;
	}
	
    protected Integer runInBackground(final Object... params) {
        return null;
    }

    public HcConnection getSession() {
        return session;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runInBackground(params);
    }
  
    public Messenger replyTo2;
    public boolean isLocal;
}
