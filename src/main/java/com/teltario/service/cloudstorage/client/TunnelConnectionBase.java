/*
 * Gives TunnelConnectionManager access to TunnelConnection's package-private mutators through
 * final protected forwarders, and lets no other class extend it.
 */
package com.teltario.service.cloudstorage.client;

import android.util.Log;

public abstract class TunnelConnectionBase {
	private static final Class<? extends TunnelConnectionBase> allowedSubclass;

	public TunnelConnectionBase() {
		// Compares the exact runtime class, so even a subclass of TunnelConnectionManager throws
		// UnsupportedOperationException.
		if (getClass() != allowedSubclass)
			throw new UnsupportedOperationException();
	}

	protected final void stopTunnel(TunnelConnection connection) {
		connection.markStopped();
	}

	protected final void setStatus(TunnelConnection connection, int value) {
		connection.setStatus(value);
	}

	protected final void wakeUp(TunnelConnection connection, long userSessionId, WakeUpCallback callback) {
		connection.wakeUp(userSessionId, callback);
	}

	protected final void setReady(TunnelConnection connection, boolean value) {
		connection.setReady(value);
	}

	protected final void setCallId(TunnelConnection connection, int callId) {
		Log.d("TunnelConnection", "setConnectionCallId to " + callId);
		connection.setCallId(callId);
	}

	static {
		allowedSubclass = TunnelConnectionManager.class;
	}
}
