/*
 * Tracks one device connection through idle, connecting, connected and cancelled states, reaching
 * the device either over the LAN or through a tunnel. connect2 starts a WakeUpTask that wakes the
 * device and tries the LAN. That task's result, or later TunnelListener callbacks from
 * TunnelConnectionManager, set the connection type and state and notify the HcConnectionListeners.
 * Once cancel sets state 3, setState and setConnectionType ignore further calls and
 * getConnectionType reports 0, so later callbacks change nothing. getApiConfig2 and
 * getDownloadUrl2 read from whichever transport is active.
 */
package com.teltario.service.cloudstorage.client;

import android.os.AsyncTask;
import android.util.Log;

import app.net.api.ApiConfig;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class HcConnection implements TunnelListener {

	static final boolean logEnabled = HcConstants.enabled;

	// 0 none, 1 LAN access, 2 tunnel
	private volatile int connectionType = 0;
	
	// 0 idle, 1 connecting, 2 connected, 3 cancelled
    private AtomicInteger state = new AtomicInteger(0);

	String deviceId;
    
	/**
	 * Client session shared with WakeUpTask, which reads its device manager and network status
	 * through this field.
	 */
	CloudClient userContext;
	/**
	 * Built in the constructor; cancel drops it only if it was still connecting at that moment.
	 */
	LanAccessConnection lanConnection;
	/**
	 * Set by WakeUpTask when the LAN did not connect. Cleared when the manager reports that this
	 * tunnel changed, or by cancel if the tunnel was ready.
	 */
	TunnelConnection tunnelConnection;
	private ArrayList<HcConnectionListener> listeners;

	/**
	 * Non-null while a wake-up runs. wakeUp starts a task only when this is null, and
	 * WakeUpTask.onWakeUpFinished or cancel clears it.
	 */
	AsyncTask<Void, Void, Boolean> wakeUpTask;

	public HcConnection(CloudClient user, String deviceId) {

		this.userContext = user;
		this.deviceId = deviceId;

		this.lanConnection = new LanAccessConnection(this.userContext, deviceId);
		this.tunnelConnection = null;

		// Registers this connection for tunnel callbacks; cancel unregisters it.
		TunnelConnectionManager.INSTANCE.addConnectionListener(this);

        listeners = new ArrayList<>();
	}

    /**
     * Ignored once cancelled, so state 3 is final.
     */
    void setState(int newState) {
        if (!isCancelled2()) {
            state.set(newState);
        }
    }

	private void wakeUp(long timeoutSeconds) {
		Log.d("HcConnection", "wakeUp mWakingUpTask=" + wakeUpTask);
		// At most one wake-up runs at a time; a call while one is pending does nothing.
		if (wakeUpTask == null) {
			wakeUpTask = new WakeUpTask(this, timeoutSeconds);
			// Runs on the shared thread pool rather than AsyncTask's serial default executor, so
			// it does not queue behind other AsyncTasks.
			wakeUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	void setConnectionType(int type) {
        if (!isCancelled2()) {
		    connectionType = type;
        }
	}

	void notifyError(HcOperationException error) {

		for (HcConnectionListener listener : listeners) {
			listener.onConnectResult(this, false, error);
		}
	}

	/**
	 * Elapsed time is truncated to whole seconds and must exceed the limit. With a 30 s limit,
	 * 30999 ms elapsed is not timed out, but 31000 ms is.
	 */
	boolean isTimedOut(long startTime, long timeoutSeconds) {

		long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000L;
		return (timeoutSeconds < elapsedSeconds);
	}

	final void notifyConnected() {

		for (HcConnectionListener listener : listeners) {
			listener.onConnectResult(this, true, null);
		}
	}

	private void notifyClosed() {

		for (HcConnectionListener listener : listeners) {
			listener.onClosed(this);
		}
	}

	public String getDownloadUrl2(String fileId) throws HcOperationException {

		// Stays empty when not connected or when no transport type is set.
		String downloadUrl = "";

		ApiConfig apiConfig = getApiConfig2(false);

		if (apiConfig != null) {

			switch (getConnectionType()) {
			case 1:
				downloadUrl = "http://"
						+ apiConfig.webRelay.replace(":50443", ":50080")
						+ "/webrelay/directdownload/" + apiConfig.token + "/?fi="
						+ fileId;
				break;
			// For a tunnel, the tunnel's second port in the relay address is swapped for its first
			// port.
			case 2:
				downloadUrl = "http://"
						+ apiConfig.webRelay.replace(
								":"+tunnelConnection.getSecondPort(),
								":"+tunnelConnection.getFirstPort()) + "/webrelay/directdownload/"
						+ apiConfig.token + "/?fi=" + fileId;
				break;
			default:
				break;
			}
		}

		if (logEnabled) {
            Log.d("HcConnection", "getDownloadUrl() apiConfig != null =" + (apiConfig != null));
        }
		if (logEnabled) {
            Log.d("HcConnection", "getDownloadUrl() ConnectionType=" + getConnectionType());
        }
		if (logEnabled) {
            Log.d("HcConnection", "getDownloadUrl() downloadUrl   = "+ downloadUrl);
        }

		return downloadUrl;
	}

	public void addListener(HcConnectionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onTunnelChanged(TunnelConnection connection) {

        if (isCancelled2()) {
            return;
        }

		// Only the tunnel this connection owns counts; events for other tunnels are ignored.
		if (tunnelConnection != null && tunnelConnection == connection) {
			if (logEnabled) {
                Log.d("HcConnection", "onConnectionClosed");
            }
			// Listeners hear onClosed only if the tunnel was the active transport, but the
			// reference is dropped either way.
			if (getConnectionType() == 2) {
				setConnectionType(0);
				setState(0);
                notifyClosed();
			}
            tunnelConnection = null;
		}
	}

	@Override
	public void onTunnelStatus(TunnelConnection connection, boolean result) {

        if (isCancelled2()) {
            return;
        }

		if (tunnelConnection != null && tunnelConnection == connection) {
			if (logEnabled) {
                Log.d("HcConnection", "onConnectResult result=" + result);
            }
			// A successful tunnel ends the connecting state that connect2 set; a failure reports
			// code 6005 and returns to idle.
			if (result) {
				setConnectionType(2);
				setState(2);
				notifyConnected();
			} else {
				setConnectionType(0);
				setState(0);
				notifyError(new HcOperationException(6005, ""));
			}
		}
	}
	
	@Override
	public void onInitComplete(Boolean ret, String appToken) {
		if (logEnabled) {
            Log.d("HcConnection", "onInitComplete result=" + ret);
        }
	}

	public void connect2(final boolean bForce)
	{
		Log.d("HcConnection", "connect() bForce=" + bForce + " mState=" + state.get()+ " isNetworkConnected=" + this.userContext.isNetworkConnected());

		// Starts only if not cancelled and not already connecting, and either forced or not yet
		// connected.
		if (!isCancelled2() &&
                (bForce || !isConnected()) &&
                !isConnecting2()) {

			// Without a network it fails at once with code 206 and stays idle.
			if (!this.userContext.isNetworkConnected()) {
				HcOperationException err =
						new HcOperationException(206, "network is unavailable");
                setState(0);
                setConnectionType(0);
                notifyError(err);
			} else {
                // State 1 blocks repeat connect2 calls until WakeUpTask or a tunnel callback
                // settles it. The 30 passed to wakeUp is the timeout in seconds.
                setState(1);
                setConnectionType(0);

				wakeUp(30);
			}
		}
	}

	public boolean isIdle() {
		return state.get() == 0;
	}
	
	public synchronized ApiConfig getApiConfig2(boolean updateAppToken)
			throws HcOperationException {
		Log.d("HcConnection", "getApiConfig() ConnectionType=" + getConnectionType());
		ApiConfig apiConfig = null;

		// Returns null unless connected; the connection type picks which transport supplies the
		// config.
		if (isConnected()) {

			switch (getConnectionType()) {
			case 1:
				if (this.lanConnection != null) {
					apiConfig = this.lanConnection.getApiConfig(updateAppToken);
				}
				break;
			case 2:
				if (this.tunnelConnection != null) {
					apiConfig = this.tunnelConnection.getApiConfig(updateAppToken);
				}				
				break;
			default:
				break;
			}
		}

		return apiConfig;
	}

	public void removeListener(HcConnectionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onTunnelRemoved(TunnelConnection connection) {

        if (isCancelled2()) {
            return;
        }

		if (tunnelConnection != null && tunnelConnection == connection) {
			if (logEnabled) {
                Log.d("HcConnection", "onConnectionTimeOut");
            }
			// Unlike onTunnelChanged, this does not notify listeners and keeps the tunnel
			// reference.
			if (getConnectionType() == 2) {
				setConnectionType(0);
				setState(0);
			}
		}
	}
	
	@Override
	public void onDeInitComplete(Boolean result, String appToken) {
		if (logEnabled)
			Log.d("HcConnection", "onDeInitComplete result="+result);
		if (logEnabled)
			Log.d("HcConnection", "onDeInitComplete isCancelled()="+isCancelled2());
		if (logEnabled)
			Log.d("HcConnection", "onDeInitComplete appToken="+appToken);
		if (logEnabled)
			Log.d("HcConnection", "onDeInitComplete mTunnelConnection != null is "+
				(tunnelConnection != null));
		if (logEnabled)
			Log.d("HcConnection", "onDeInitComplete isConnecting()="+isConnecting2());
	}

    public boolean isConnecting2() {
		return state.get() == 1;
	}

	public boolean isConnected() {
		return state.get() == 2;
	}

    public boolean isCancelled2() {
        return state.get() == 3;
    }

    public int getConnectionType() {
        return !isCancelled2() ? connectionType : 0;
    }

    public String getDeviceId() {
        return deviceId;
    }

	/**
	 * Cancel is one-way. A connecting LAN connection and a ready tunnel are both stopped, and
	 * listeners are cleared so no later callbacks reach them.
	 */
	public void cancel() {
		Log.d("HcConnection",
                "cancel isCancelled()=" + isCancelled2());

		if (!isCancelled2()) {
            boolean wasConnecting = isConnecting2();
            // The type must be cleared before the state becomes 3, because setConnectionType
            // ignores calls once cancelled.
            setConnectionType(0);
            setState(3);

            // cancel(true) interrupts the task, and AsyncTask then skips onPostExecute, so the
            // task never clears wakeUpTask itself.
            if (wasConnecting && wakeUpTask != null) {
			    wakeUpTask.cancel(true);
                wakeUpTask = null;
		    }
	
		    if (lanConnection != null && lanConnection.isConnecting()) {
                lanConnection.stop();
                lanConnection = null;
            }
		    // Only a ready tunnel is closed through the manager.
		    if (tunnelConnection != null && tunnelConnection.isReady()) {
                TunnelConnectionManager.INSTANCE.closeConnection(tunnelConnection);
                tunnelConnection = null;
            }
            TunnelConnectionManager.INSTANCE.removeConnectionListener(this);
	
		    listeners.clear();
        }
	}

	@Override
	public void onReset() {

		if (this.lanConnection != null) {
			this.lanConnection.reset();
		}

		// Only a LAN connection is dropped here, and listeners are not notified. The type is
		// written directly, bypassing the setter's cancel guard; cancel has already set it to 0.
		if (connectionType == 1) {
			connectionType = 0;
			setState(0);
		}
	}
}
