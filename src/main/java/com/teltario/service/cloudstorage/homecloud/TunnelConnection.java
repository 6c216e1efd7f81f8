/*
 * Holds the identity, local proxy ports and lifecycle flags of one tunnel to a remote device, plus
 * an API configuration obtained through it. State, call id and the cancel and started flags change
 * only through the nested Friend class, whose constructor admits only TunnelConnectionManager.
 * That manager drives the lifecycle, while other callers only read. getApiConfig() requests a
 * token through the local https proxy port and caches it until it is within an hour of expiry,
 * handing out copies.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.ObtainToken;
import com.teltario.service.cloudstorage.homecloud.request.ObtainTokenResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.google.api.client.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import net.obmevia.aws.api.ApiConfig;

public class TunnelConnection {

	private static final boolean DBG = HcConstants.DBG;
	
	private String mUserId;
	private String mDeviceId;// Local DeviceId
	private String mToDeviceId;// the destination Device ID
	/**
	 * Expected to hold http first and https second; the port getters return empty text unless
	 * there are at least two entries, while getApiConfig() reads entry 1 directly.
	 */
	private String[] mLocalPort; // Local proxy ports (http, https)
	private long mCreatedTime;
	/**
	 * States as read by the is* methods: -1 error, 0 none, 1 waking up, 2 making call, 3
	 * connected.
	 */
	private AtomicInteger mState;
	/**
	 * Holds -1 until the manager assigns a call id.
	 */
	private AtomicInteger mCallId;
	private AsyncTask<Void, Void, Boolean> mWakingUpTask;
	private volatile boolean mIsCancel;
	private volatile boolean mIsStartedToConnect;
	private UserContext mUserContext;
	private int mInstId;

	public TunnelConnection(UserContext userContext, String localUserId, String remoteDeviceId, String[] destPort) {

		mUserContext = userContext;
		mUserId = localUserId;
		mDeviceId = mUserContext.getDeviceId();
		mToDeviceId = remoteDeviceId;
		mLocalPort = destPort;

		mCreatedTime = System.currentTimeMillis();
		mState = new AtomicInteger(0);
		mCallId = new AtomicInteger(-1);
		mWakingUpTask = null;
		mIsCancel = false;
		mIsStartedToConnect = false;
		mInstId = 0;
	}

	/**
	 * Get the instance id
	 * 
	 * @return instance id
	 */
	public int getInstId() {
		return mInstId;
	}

	/**
	 * Set the instance id
	 * 
	 * @param instId
	 *            instance id
	 */
	public void setInstId(int instId) {
		mInstId = instId;
	}

	/**
	 * Check if it is connected
	 * 
	 * @return true if connected, false if not
	 */
	public boolean isConnected() {
		return mState.get() == 3;
	}

	public String getLocalDeviceId() {
		return mDeviceId;
	}

	public String getRemoteDeviceId() {
		return mToDeviceId;
	}

	public String[] getLocalPort() {
		return mLocalPort;
	}

	public String getLocalHttpPort() {
		if (mLocalPort != null && mLocalPort.length >= 2) {
			return mLocalPort[0];
		} else {
			return "";
		}
	}
	
	public String getLocalHttpsPort() {
		if (mLocalPort != null && mLocalPort.length >= 2) {
			return mLocalPort[1];
		} else {
			return "";
		}
	}

	public int getState() {
		return mState.get();
	}

	public int getCallId() {
		return mCallId.get();
	}

	public boolean isCancel() {
		return mIsCancel;
	}

	public boolean isStartedToConnection() {
		return mIsStartedToConnect;
	}

	/**
	 * A cancelled connection can never be marked as started again.
	 */
	private void setStartToConnection(boolean startConnect) {
		if (mIsCancel) {
			mIsStartedToConnect = false;
		} else {
			mIsStartedToConnect = startConnect;
		}
	}

	/**
	 * Only the first call has an effect: it sets the cancel flag and clears started, and nothing
	 * here clears the flag afterwards.
	 */
	private void setCancel() {
		if (!mIsCancel) {
			mIsCancel = true;
			mIsStartedToConnect = false;
		}
	}

	private void setState(int state) {
		mState.set(state);
	}

	private void setCallId(int callId) {
		mCallId.set(callId);
	}

	public boolean isWakingUp() {
		return mState.get() == 1;
	}

	public boolean isMakeingCall() {
		return mState.get() == 2;
	}

	public boolean isError() {
		return mState.get() == -1;
	}
	
	public boolean isStateNone() {
		return mState.get() == 0;
	}


	private boolean isApiConfigExpire(String expireTime){
		Log.d("TunnelConnection","expireTime="+expireTime);
		
		if(DBG){
			Log.d("TunnelConnection","expireTime value="+(new DateTime(expireTime).getValue()));
			Log.d("TunnelConnection","System.currentTimeMillis()="+System.currentTimeMillis());
		}
		
		boolean isExpired = true;
		
		// Valid only with more than 3,600,000 ms left: an expiry 61 minutes ahead leaves 3,660,000
		// and is kept, one 59 minutes ahead is treated as expired.
		if (((new DateTime(expireTime).getValue())
				- System.currentTimeMillis()) > (1 * 60 * 60 * 1000)) {
			Log.d("TunnelConnection", "isApiConfigExpire false");
			isExpired = false;
		}else{
			Log.d("TunnelConnection", "isApiConfigExpire true");
		}
		
		return isExpired ;
	}


	/**
	 * Does not check the connection state. Returns null when the remote device is unknown or the
	 * token request fails, and noReUse set to true bypasses the cache and the timing logs.
	 */
	public synchronized ApiConfig getApiConfig(boolean noReUse) throws HcOperationException {
	
		if (!noReUse && mApiConfig != null && !isApiConfigExpire(mApiConfig.expireDate)) {

			ApiConfig ac = new ApiConfig();
			ac.token = mApiConfig.token;
			ac.webRelay = mApiConfig.webRelay;
			ac.infoRelay = mApiConfig.infoRelay;
			ac.searchServer = mApiConfig.searchServer;
			ac.packageDisplay = mApiConfig.packageDisplay;
			ac.capacity = mApiConfig.capacity;
			ac.expireDate = mApiConfig.expireDate;
			ac.teamFolderId = mApiConfig.teamFolderId;
			ac.teamAdmin = mApiConfig.teamAdmin;
			ac.diskFreeSpace = mApiConfig.diskFreeSpace;
			return ac;
		}

		// Dropped before requesting, so a failure leaves nothing cached.
		mApiConfig = null;

		/********Get Token Start********/
	
		HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(
				getRemoteDeviceId(), true);
		if (hcDevice == null) {
			return null;
		}

		// The token request goes to the loopback address at the https proxy port, entry 1 of the
		// port array.
		String localHostAddr = "127.0.0.1:"+getLocalPort()[1];
		ObtainToken token = new ObtainToken(mUserContext, mUserId,
				getRemoteDeviceId(), localHostAddr,
				hcDevice.getAccessCode());
		
		long startObtainToken = 0;
		String date = "";
		
		if (!noReUse){
			startObtainToken = System.currentTimeMillis();
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = sDateFormat.format(new Date());
		}
		
		ObtainTokenResult tokenResult = token.execute(noReUse);
		if (tokenResult.isResultSuccess()) {
			
			if(!noReUse){
				long usedForObtainToken = System.currentTimeMillis() - startObtainToken;
	
				SendLogHelper.getSendLogHelperInstance().sendLog(
						"obtaintoken", getRemoteDeviceId(),
						tokenResult.getResultCode(), "", date,
						usedForObtainToken, "", "");
				// The finish entry carries 0 on success and 9 on the failure branch, after an
				// entry with the request's own result code.
				SendLogHelper.getSendLogHelperInstance().sendLog(
						"loginfinish",
						getRemoteDeviceId(), 0, "",
						date, usedForObtainToken, "", "");
			}

			// The same https port is used when building the configuration.
			mApiConfig = tokenResult.getApiConfig(getLocalHttpsPort());
			
			ApiConfig ac = new ApiConfig();
			ac.token = mApiConfig.token;
			ac.webRelay = mApiConfig.webRelay;
			ac.infoRelay = mApiConfig.infoRelay;
			ac.searchServer = mApiConfig.searchServer;
			ac.packageDisplay = mApiConfig.packageDisplay;
			ac.capacity = mApiConfig.capacity;
			ac.expireDate = mApiConfig.expireDate;
			ac.teamFolderId = mApiConfig.teamFolderId;
			ac.teamAdmin = mApiConfig.teamAdmin;
			ac.diskFreeSpace = mApiConfig.diskFreeSpace;
			
			return ac;

		} else {
			if(!noReUse){
				long usedForObtainToken = System.currentTimeMillis()
						- startObtainToken;

				SendLogHelper.getSendLogHelperInstance().sendLog(
						"obtaintoken",
						getRemoteDeviceId(),
						tokenResult.getResultCode(), "", date,
						usedForObtainToken, "", "");
				SendLogHelper.getSendLogHelperInstance().sendLog(
						"loginfinish",
						getRemoteDeviceId(),
						9, "", date,
						usedForObtainToken, "", "");
			}
		}
		/********Get Token End********/
		
		return null;
	}

	/**
	 * Cache read and replaced only inside the synchronized getApiConfig().
	 */
	private ApiConfig mApiConfig = null;
	
	/**
	 * Reports success to the listener at once, on the calling thread; with a null listener nothing
	 * happens.
	 */
	private void wakeUp(long timeoutInSecond,onConnectionWakeUpListener wakeUpListener) 
	{
		Log.d("TunnelConnection","wakeUp mWakingUpTask="+mWakingUpTask);
		if (wakeUpListener != null) { 
			wakeUpListener.onConnectionWakeUp(this, true);
		}
	}

	/**
	 * Gate for the private mutators: construction succeeds only when the exact runtime class is
	 * TunnelConnectionManager, so any other subclass throws UnsupportedOperationException.
	 */
	public static abstract class Friend {

		private static final Class<? extends Friend> friend;

		// Setup the private friend class
		static {
			friend = TunnelConnectionManager.class;
		}

		public Friend() {
			if (this.getClass() != friend) {
				throw new UnsupportedOperationException();
			}
		}

		protected final void setConnectionState(TunnelConnection connection, int state) {
			connection.setState(state);
		}

		protected final void wakingUpConnection(TunnelConnection connection, long timeoutInSecond,
				onConnectionWakeUpListener wakeUpListener) {
			connection.wakeUp(timeoutInSecond, wakeUpListener);
		}

		protected final void setConnectionCallId(TunnelConnection connection, int callId) {
			Log.d("TunnelConnection","setConnectionCallId to " + callId);
			connection.setCallId(callId);
		}

		protected final void setConnectionIsCancel(TunnelConnection connection) {
			connection.setCancel();
		}

		protected final void setConnectionIsStarted(TunnelConnection connection, boolean startConnect) {
			connection.setStartToConnection(startConnect);
		}
	}

	/**
	 * Callback through which wakeUp() passes back the connection and whether waking succeeded.
	 */
	interface onConnectionWakeUpListener {
		void onConnectionWakeUp(TunnelConnection connection,boolean isSucess);
	}

}
