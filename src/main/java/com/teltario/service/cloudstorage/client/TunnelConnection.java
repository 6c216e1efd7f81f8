package com.teltario.service.cloudstorage.client;

import android.os.AsyncTask;
import android.util.Log;

import app.net.api.ApiConfig;
import com.teltario.service.cloudstorage.api2.ObtainTokenRequest;
import com.teltario.service.cloudstorage.api2.ObtainTokenResult;
import com.teltario.service.cloudstorage.task.HttpClientManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class TunnelConnection {

	private static final boolean DEBUG = HcConstants.enabled;

	private CloudClient context;
	private String userId;
	private String sessionId;
	private String deviceId;
	/**
	 * Local ports; index 1 carries API requests, and getFirstPort and getSecondPort both need at
	 * least two entries.
	 */
	private String[] ports;
	private long startTime;
	/**
	 * State codes are -1 unstarted, 0 idle, 1 connecting, 2 established and 3 connected; it starts
	 * at 0.
	 */
	private AtomicInteger stateValue;
	/**
	 * Holds -1 until setCallId is called.
	 */
	private AtomicInteger callId;
	private AsyncTask<Void, Void, Boolean> wakeUpTask;
	private volatile boolean stopRequested;
	private volatile boolean ready;
	private ApiConfig apiConfig = null;
	private int resultCode;

	public TunnelConnection(CloudClient context, String userId, String deviceId,
			String[] ports) {
		this.context = context;
		this.userId = userId;
		// Read once at construction.
		this.sessionId = context.getAccountKey();
		this.deviceId = deviceId;
		this.ports = ports;
		this.startTime = System.currentTimeMillis();
		this.stateValue = new AtomicInteger(0);
		this.callId = new AtomicInteger(-1);
		this.wakeUpTask = null;
		this.stopRequested = false;
		this.ready = false;
		this.resultCode = 0;
	}

	private static final String TAG = "TunnelConnection";

	/**
	 * Reports success to the callback at once without doing any work; userSessionId is not used
	 * and wakeUpTask is only logged. With a null callback, only the log line runs.
	 */
	final void wakeUp(long userSessionId, WakeUpCallback callback) {
		Log.d(TAG, "wakeUp mWakingUpTask=" + wakeUpTask);

		if (callback != null) {
			callback.onWakeUp(this, true);
		}
	}

	/**
	 * Expired when an hour (3,600,000 ms) or less remains before the RFC 3339 time.
	 */
	private boolean isExpired(final String time) {
		boolean isConfigExpired = false;
		Log.d(TAG, "expireTime=" + time);
		if (DEBUG) {
			Log.d(TAG, "expireTime value=" + new com.google.api.client.util.DateTime(time).getValue());
			Log.d(TAG, "System.currentTimeMillis()=" + System.currentTimeMillis());
		}
		com.google.api.client.util.DateTime apiConfigExpireTime = new com.google.api.client.util.DateTime(time);
		long apiConfigExpireValue = apiConfigExpireTime.getValue() - System.currentTimeMillis();
		if (apiConfigExpireValue > 3600000L) {
			Log.d(TAG, "isApiConfigExpire false");
		} else {
			Log.d(TAG, "isApiConfigExpire true");
			isConfigExpired = true;
		}
		return isConfigExpired;
	}

	/**
	 * Unlike the LAN version, there is no connection check here; null means a missing device or a
	 * failed token request. getPorts()[1] throws if ports is null or has fewer than two entries,
	 * while getSecondPort() returns "" in that case.
	 */
	public synchronized ApiConfig getApiConfig(boolean isLightWeight) throws HcOperationException {

		if (isLightWeight || apiConfig == null || isExpired(apiConfig.expireDate)) {
			// Cleared first, so a failed fetch leaves no cached config.
			apiConfig = null;

			HcDevice hcDevice = this.context.getDeviceManager().getDevice(getDeviceId(),true);
			if (hcDevice == null) {
				return null;
			}

			String serverIp = "127.0.0.1";
			String serverPort = getPorts()[1];
			ObtainTokenRequest obtainTokenRequest = new ObtainTokenRequest(context, userId, getDeviceId(), serverIp +":"+ serverPort, hcDevice.getServerUrl());
			// Execute the request proxying through the local port to the Home
			// Cloud's API server.

			long requestTime = 0;
			String obtainTokenTime = "";
			// Only full requests are timed and reported.
			if( !isLightWeight ) {
				requestTime = System.currentTimeMillis();
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				obtainTokenTime = fmt.format(new Date());
			}
			ObtainTokenResult obtainTokenResult = (ObtainTokenResult) obtainTokenRequest.execute2(isLightWeight);
			if (obtainTokenResult.isSuccess()) {
				if( !isLightWeight ) {
					long duration = System.currentTimeMillis() - requestTime;
					HttpClientManager.getInstance().submitTask("obtaintoken", getDeviceId(), obtainTokenResult.getStatus(), "", obtainTokenTime, duration, "", "");
					// loginfinish reports 0 on success here and 9 on failure below.
					HttpClientManager.getInstance().submitTask("loginfinish", getDeviceId(), 0, "", obtainTokenTime, duration, "", "");
				}

				apiConfig = obtainTokenResult.toApiConfig(getSecondPort());
				
				// A fresh object with ten fields copied, so callers cannot reassign the cached
				// fields.
				ApiConfig result = new ApiConfig();
				result.token = apiConfig.token;
				result.webRelay = apiConfig.webRelay;
				result.infoRelay = apiConfig.infoRelay;
				result.searchServer = apiConfig.searchServer;
				result.display = apiConfig.display;
				result.capacity = apiConfig.capacity;
				result.expireDate = apiConfig.expireDate;
				result.teamFolderId = apiConfig.teamFolderId;
				result.diskFreeSpace = apiConfig.diskFreeSpace;
				result.teamAdmin = apiConfig.teamAdmin;
				
				return result;
			}
			else {
				if( !isLightWeight ) {
					long duration = System.currentTimeMillis() - requestTime;
					HttpClientManager.getInstance().submitTask("obtaintoken", getDeviceId(), obtainTokenResult.getStatus(), "", obtainTokenTime, duration, "", "");
					HttpClientManager.getInstance().submitTask("loginfinish", getDeviceId(), 9, "", obtainTokenTime, duration, "", "");
				}
				return null;
			}
		}
		
		ApiConfig result = new ApiConfig();

		result.token = apiConfig.token;
		result.webRelay = apiConfig.webRelay;
		result.infoRelay = apiConfig.infoRelay;
		result.searchServer = apiConfig.searchServer;
		result.display = apiConfig.display;
		result.capacity = apiConfig.capacity;
		result.expireDate = apiConfig.expireDate;
		result.teamFolderId = apiConfig.teamFolderId;
		result.diskFreeSpace = apiConfig.diskFreeSpace;
		result.teamAdmin = apiConfig.teamAdmin;

		return result;
	}
	
	public void setResultCode(int code) {
		resultCode = code;
	}

	public int getResultCode() {
		return resultCode;
	}

	void setStatus(int value) {
		this.stateValue.set(value);
	}

	/**
	 * Once a stop is requested, ready can never become true again.
	 */
	void setReady(boolean value) {
		if (stopRequested) {
			this.ready = false;
		} else {
			this.ready = value;
		}
	}

	final void setCallId(int callId) {
		this.callId.set(callId);
	}

	/**
	 * A second call changes nothing.
	 */
	final void markStopped() {
		if (!this.stopRequested) {
			this.stopRequested = true;
			this.ready = false;
		}
	}

	public boolean isConnected() {
		return (this.stateValue.get() == 3);
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public String[] getPorts() {
		return this.ports;
	}

	/**
	 * Needs two entries even for index 0: {"8080"} gives "".
	 */
	public String getFirstPort() {
		if (this.ports == null || this.ports.length < 2) {
			return "";
		} else {
			return this.ports[0];
		}
	}

	public String getSecondPort() {
		if (this.ports == null || this.ports.length < 2) {
			return "";
		} else {
			return this.ports[1];
		}
	}

	public int getState() {
		return this.stateValue.get();
	}

	public int getCallId() {
		return this.callId.get();
	}

	public boolean isStopRequested() {
		return this.stopRequested;
	}

	public boolean isReady() {
		return this.ready;
	}

	public boolean isConnecting() {
		return (this.stateValue.get() == 1);
	}

	public boolean isEstablished() {
		return (this.stateValue.get() == 2);
	}

	public boolean isUnstarted() {
		return (this.stateValue.get() == -1);
	}

	public boolean isIdle() {
		return (this.stateValue.get() == 0);
	}
}
