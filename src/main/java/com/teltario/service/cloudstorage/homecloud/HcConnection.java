/*
 * Manages a connection to one remote device, using a LAN route where it can and otherwise a tunnel
 * from TunnelConnectionManager. connect() checks the network, marks the connection as connecting
 * and starts a background AsyncTask that looks up and refreshes the device, wakes it if needed and
 * tries the LAN. onPostExecute then settles on the LAN (type 1) or asks the tunnel manager to
 * connect; the tunnel result comes back through the TunnelConnectionManagerCallback methods (type
 * 2). Once the state is cancelled, setState and setConnectionType stop changing anything, so late
 * results from the task or the tunnel cannot revive the connection. Registered listeners hear of
 * success, failure or close, and getApiConfig and getDownloadUrl read the config of whichever
 * route is active.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.WakeupDevice;
import com.teltario.service.cloudstorage.homecloud.request.WakeupDeviceResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import net.obmevia.aws.api.ApiConfig;

public class HcConnection implements TunnelConnectionManager.TunnelConnectionManagerCallback {
	private static final boolean DBG = HcConstants.DBG;

	/**
	 * onConnectResult gets true with a null exception on success, or false with an
	 * HcOperationException on failure; onConnectClose is only sent when the active tunnel route
	 * closes.
	 */
	public static interface IConnectionCallback {
		void onConnectResult(HcConnection conn, boolean bSuccess,
				HcOperationException ex);

		void onConnectClose(HcConnection conn);
	}

	private LanAccessConnection mLanAccessConnection;
	private TunnelConnection mTunnelConnection;
	private String mRemoteDeviceId;
	/**
	 * 0 means no route, 1 the LAN route and 2 the tunnel route; it is volatile because the wake-up
	 * task and the main thread both read it.
	 */
	private volatile int mConnectionType = 0;
	/**
	 * 0 pending, 1 connecting, 2 connected, 3 cancelled; 3 is final because setState ignores
	 * writes once it is set.
	 */
	private AtomicInteger mState = new AtomicInteger(0);
	/**
	 * The send methods walk this list with a for-each loop, so listeners must not add or remove
	 * listeners from inside a notification.
	 */
	private ArrayList<IConnectionCallback> mCallbacks;
	private UserContext mUserContext;
	/**
	 * Non-null only while a wake-up runs; startWakeUp refuses to start a second one, and
	 * onPostExecute or cancel clears it.
	 */
	private AsyncTask<Void, Void, Boolean> mWakingUpTask;

	public HcConnection(UserContext userContext, String remoteDeviceId) {
		mUserContext = userContext;
		mRemoteDeviceId = remoteDeviceId;
		mLanAccessConnection = new LanAccessConnection(mUserContext,
				remoteDeviceId);
		mTunnelConnection = null;
		// Stays registered for tunnel events until cancel() removes it.
		TunnelConnectionManager.INSTANTCE.addCallback(this);
		mCallbacks = new ArrayList<IConnectionCallback>();
	}

	public void addCallback(IConnectionCallback callback) {
		mCallbacks.add(callback);
	}

	public void removeCallback(IConnectionCallback callback) {
		mCallbacks.remove(callback);
	}

	public boolean isPending() {
		return mState.get() == 0;
	}

	public boolean isConnecting() {
		return mState.get() == 1;
	}

	public boolean isConnected() {
		return mState.get() == 2;
	}

	public boolean isCancelled() {
		return mState.get() == 3;
	}

	private void setState(int state) {
		if (!isCancelled()) {
			mState.set(state);
		}
	}

	/**
	 * Reports 0 after cancellation whatever the field holds.
	 */
	public int getConnectionType() {
		return isCancelled() ? 0
				: mConnectionType;
	}

	public String getRemoteDeviceId() {
		return mRemoteDeviceId;
	}

	private void setConnectionType(int type) {
		if (!isCancelled()) {
			mConnectionType = type;
		}
	}

	/**
	 * Does nothing if already cancelled. The LAN connection is torn down if it is connecting, and
	 * the tunnel if it has started.
	 */
	public void cancel() {
		Log.d("HcConnection", "cancel isCancelled()=" + isCancelled());
		if (!isCancelled()) {
			// the state is cancelled below, so remember whether a wake-up is running
			boolean wasConnecting = isConnecting();
			setConnectionType(0);
			setState(3);

			// cancel(true) interrupts the worker, for example in its two-second sleep; a cancelled
			// AsyncTask skips onPostExecute, so the field must be cleared here.
			if (wasConnecting && mWakingUpTask != null) {
				mWakingUpTask.cancel(true);
				mWakingUpTask = null;
			}

			// The manager callback is removed here. Events still delivered
			// afterwards are dropped by the isCancelled() checks in each handler.
			if (mLanAccessConnection != null && mLanAccessConnection.isConnecting()) {
				mLanAccessConnection.cancel();
				mLanAccessConnection = null;
			}
			if (mTunnelConnection != null && mTunnelConnection.isStartedToConnection()) {
				TunnelConnectionManager.INSTANTCE.closeConnection(mTunnelConnection);
				mTunnelConnection = null;
			}
			TunnelConnectionManager.INSTANTCE.removeCallback(this);

			// Clearing the listeners means nothing is notified after cancellation, not even a late
			// failure.
			mCallbacks.clear();
		}
	}

	private void sendConnectionFailed(HcOperationException e) {
		for (IConnectionCallback callback : mCallbacks) {
			callback.onConnectResult(this, false, e);
		}
	}

	private void sendConnectionSuccess() {
		for (IConnectionCallback callback : mCallbacks) {
			callback.onConnectResult(this, true, null);
		}
	}

	private void sendConnectionClose() {
		for (IConnectionCallback callback : mCallbacks) {
			callback.onConnectClose(this);
		}
	}

	/**
	 * bForce lets an already connected instance connect again; calls while connecting or after
	 * cancel are ignored, e.g. connected with bForce false does nothing.
	 */
	public void connect(boolean bForce) {
		Log.d("HcConnection",
				"connect() bForce=" + bForce + " mState=" + mState.get()
						+ " isNetworkConnected="
						+ mUserContext.isNetworkConnected());
		if (!isCancelled() && (bForce || !isConnected()) && !isConnecting()) {
			// With no network the failure (code 206) is reported at once on the caller's thread
			// and the state returns to pending so a later call can retry.
			if (!mUserContext.isNetworkConnected()) {
				HcOperationException exception = new HcOperationException(
						206,
						"network is unavailable");
				setState(0);
				setConnectionType(0);
				sendConnectionFailed(exception);
			} else {
				setState(1);
				setConnectionType(0);
				// The wake-up gets a 30-second budget, counted from the start of doInBackground.
				startWakeUp(30);
			}
		}
	}

	/**
	 * Elapsed time is floored to whole seconds and must exceed the budget: with 30 s, 30,999 ms
	 * gives 30 and no timeout, while 31,000 ms gives 31 and a timeout.
	 */
	private boolean isWakeUpTimeOut(long startTime, long secTimeOut) {
		long currention = System.currentTimeMillis();
		long secSpend = (currention - startTime) / 1000;
		return secTimeOut < secSpend;
	}

	private void startWakeUp(final long secTimeOut) {
		Log.d("HcConnection", "wakeUp mWakingUpTask=" + mWakingUpTask);
		if (mWakingUpTask != null) {
			return;
		}

		mWakingUpTask = new AsyncTask<Void, Void, Boolean>() {

			// Code 999 is what gets reported when the task fails without storing a more specific
			// exception, such as on timeout or an unknown device status.
			private HcOperationException hcOperationException = new HcOperationException(
					999, "");

			@Override
			protected Boolean doInBackground(Void... params) {
				// Inside the task, unqualified isCancelled() is AsyncTask's own flag, which
				// cancel(true) sets; onPostExecute uses HcConnection.this.isCancelled() instead.
				if (isCancelled()) {
					return false;
				}
				long startTime = System.currentTimeMillis();
				HcDevice selectedDevice;
				try {
										
					selectedDevice = mUserContext.getDeviceMananger()
							.getHcDevice(getRemoteDeviceId(), true); // do net refresh

				} catch (HcOperationException e) {
					hcOperationException = e;
					return false;
				}

				if (DBG) {
					Log.d("HcConnection","Wakeup mUserContext.isWifiConnected()="+mUserContext.isWifiConnected());
					Log.d("HcConnection", "Wakeup selectedDevice=" + selectedDevice);
					if (selectedDevice != null) {
						Log.d("HcConnection","wakeUp selectedDevice1 Name  =" + selectedDevice.getName());
						Log.d("HcConnection","wakeUp selectedDevice1 Status=" + selectedDevice.getStatus());
					}
				}

				// An unknown device id ends the attempt with code 5.
				if (selectedDevice == null) {
					hcOperationException = new HcOperationException(
							5, "device is missing");
					return false;
				}
				
				// An online device is only refreshed again when its state is older than three minutes
				try {
					if ((selectedDevice != null)&&(selectedDevice.isOnline())){													
						// Elapsed milliseconds since the last refresh; for example 200,000 ms is
						// over 180,000, so an online device is refreshed, while devices that are
						// not online are always refreshed.
						long refreshTime =  System.currentTimeMillis()	- selectedDevice.getmLastRefreshTime();
						Log.d("HcConnection", "ganxin refreshTime:" + refreshTime);
						if ( refreshTime > (3*60*1000) ) {
							Log.d("HcConnection", "ganxin 1111111111111111111111111111");									
							mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
						}
					} else {							
						mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
					}
				} catch (HcOperationException e) {
					hcOperationException = e;
					return false;
				}

				// A local copy, so cancel() setting the field to null during the run does not
				// affect this attempt.
				LanAccessConnection lanAccessConnection = mLanAccessConnection;
				if (lanAccessConnection != null) {
					lanAccessConnection.resetParam();
				}
				Log.d("HcConnection", "selectedDevice.getID:" + selectedDevice.getID() + ", selectedDevice.getStatus()" + selectedDevice.getStatus());

				// For an online device the task returns true even if the LAN connect fails or
				// throws; onPostExecute checks isConnected() to choose between the LAN and the
				// tunnel.
				if (selectedDevice.isOnline()) {
					//for WIFI-ONLY	
					if( mUserContext.isWifiConnected()) {
						try {							
							if (DBG)
								Log.d("HcConnection","start lanAccessConnection connect() , connected ="+ (lanAccessConnection != null && lanAccessConnection.isConnected()));
							if (lanAccessConnection != null&& lanAccessConnection.connect()) {
								Log.d("HcConnection","lanAccessConnection.connect() success in wakeup");
							}
							if (DBG)
								Log.d("HcConnection","end   lanAccessConnection connect(),  connected ="+ (lanAccessConnection != null && lanAccessConnection.isConnected()));
						} catch (HcOperationException e) {
							hcOperationException = e;
						}					
					} 
					return true;
				}

				// Offline devices (status 0) fail at once with code 6990 and no wake-up request is
				// sent.
				if (selectedDevice.isOffline()) {
					Log.d("HcConnection", "selectedDevice.isOffline()");
					hcOperationException = new HcOperationException(6990,"homecloud is offline!");
					return false;
				}

				// Only status 4 leads to a wake-up request; any other status besides 2 and 0 falls
				// through to a false result.
				if (selectedDevice.isNicAlive()) {
					// The device lookup and refresh may already have used the whole budget.
					if (isWakeUpTimeOut(startTime, secTimeOut)) {
						return false;
					}
					if (isCancelled()) {
						return false;
					}
					if (DBG) {
						Log.d("HcConnection", "WakeUp " + getRemoteDeviceId());
					}
					try {
						long startWakeupDevice = System.currentTimeMillis();
						WakeupDevice wakeup = new WakeupDevice(mUserContext,selectedDevice.getDeviceManagerHost(),getRemoteDeviceId());
						WakeupDeviceResult wakeupDeviceResult = wakeup.execute();
						if (isCancelled()) {
							return false;
						}
						if (DBG) {
							Log.d("HcConnection","WakeUp wakeupDeviceResult " +wakeupDeviceResult.isResultSuccess());
						}
						if (wakeupDeviceResult.isResultSuccess()) 
						{
							long usedForWakeupDevice = System.currentTimeMillis()-startWakeupDevice;
							SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String date = sDateFormat.format(new Date()); 
							SendLogHelper.getSendLogHelperInstance().sendLog("wakeupdevice",getRemoteDeviceId(), wakeupDeviceResult.getResultCode(),"",date, usedForWakeupDevice,"","");

							// Polls until the budget runs out: on Wi-Fi it retries the LAN at once
							// without sleeping, otherwise it sleeps 2 s; each pass then refreshes
							// the status and returns true once the device is online, which sends
							// onPostExecute to the tunnel.
							for (;;) {
								if (isWakeUpTimeOut(startTime, secTimeOut)) {
									return false;
								}
								if(mUserContext.isWifiConnected()) {   //WiFi only
									if (DBG) {
										Log.d("HcConnection", "...try lanAccess start... ");
										if (lanAccessConnection != null) {
											Log.d("HcConnection","  lanAccessConnection isPending   =" + lanAccessConnection.isPending());
											Log.d("HcConnection","  lanAccessConnection isConnecting="+ lanAccessConnection.isConnecting());
											Log.d("HcConnection","  lanAccessConnection isConnected ="+ lanAccessConnection.isConnected());
											Log.d("HcConnection","  lanAccessConnection isCancelled ="+ lanAccessConnection.isCancelled());
										}
										Log.d("HcConnection", "...try lanAccess end..... ");
									}
									if (lanAccessConnection != null && lanAccessConnection.connect()) {
										Log.d("HcConnection","lanAccessConnection.connect() success in wakeup");
										return true;
									}
								}else{
									try {
										if (DBG) {
											Log.d("HcConnection", "WakeUp sleep...");
										}
										// An interrupt from cancel(true) lands in the catch below,
										// and the isCancelled() check after it ends the loop.
										Thread.sleep(2000);
									} catch (Exception ee) {
										Log.e("HcConnection", ee.toString());
									}
								}
								if (isCancelled()) {
									return false;
								}

								try {
									mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
								} catch (HcOperationException e) {
									hcOperationException = e;
									return false;
								}
								if (selectedDevice.isOnline()) {
									return true;
								}
							}
						} 
						else 
						{
							long usedForWakeupDevice = System.currentTimeMillis()-startWakeupDevice;
							SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String date = sDateFormat.format(new Date()); 
							// A rejected wake-up logs two entries and then reaches the final false
							// with the default code 999.
							SendLogHelper.getSendLogHelperInstance().sendLog("wakeupdevice",selectedDevice.getID(), wakeupDeviceResult.getResultCode(),"",date, usedForWakeupDevice,"","");
							SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", selectedDevice.getID(), 6,"",date, usedForWakeupDevice,"","");
						}
					} catch (HcOperationException e) {
						hcOperationException = e;
						Log.e("HcConnection", e.toString());
					}
				}
				// Reached when the wake-up request is rejected or throws, or when the status is
				// none of 2, 0 or 4.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				if (DBG) {
					Log.d("HcConnection","WakingUp onPostExecute result=" + result+ " isCancelled()=" + HcConnection.this.isCancelled());
					if (mLanAccessConnection != null) {
						Log.d("HcConnection","WakingUp onPostExecute isConnected="+ mLanAccessConnection.isConnected());
					}
					if (hcOperationException != null) {
						Log.d("HcConnection","WakingUp onPostExecute hcOperationException error code="+ hcOperationException.getErrCode());
						Log.d("HcConnection","WakingUp onPostExecute hcOperationException error message="+ hcOperationException.getMessage());
					}
				}
				// Cleared before any other step so a later connect() can start a new wake-up.
				mWakingUpTask = null;
				if (!HcConnection.this.isCancelled()) {

					if (result
							&& mLanAccessConnection != null
							&& mLanAccessConnection.isConnected()) {
						Log.d("HcConnection","WakingUp  mLanAccessConnection.isConnected()");
						setConnectionType(1);
						setState(2);
						sendConnectionSuccess();
						return;
					} else if (result) {
						
						if (mUserContext.isNetworkConnected()) {
							try {
								if (mTunnelConnection == null) {
									mTunnelConnection = TunnelConnectionManager.INSTANTCE
											.getTunnelConnection(mUserContext,
													mUserContext.getUserId(),
													mRemoteDeviceId);
								}
								TunnelConnectionManager.INSTANTCE.connect(
										mTunnelConnection, true);
								return;
							} catch (HcOperationException e) {
								// The tunnel object is dropped so the next attempt asks the
								// manager for a new one.
								mTunnelConnection = null;
								hcOperationException = e;
							}
						} else {
							hcOperationException = new HcOperationException(
									206,
									"network is not available");
						}
					}
					// Every failure path ends here, back at pending with no route, so connect()
					// can be called again.
					setConnectionType(0);
					setState(0);
					sendConnectionFailed(hcOperationException);
				}
			}
		};
		mWakingUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public String getDownloadUrl(String entryId) throws HcOperationException {
		// Builds a plain-http direct download url on the relay address.
		ApiConfig config = getApiConfig(false);
		String downloadUrl = "";
		if (config != null) {
			switch (getConnectionType()) {							   
			case 1:						
				String localAddress1 = config.webRelay.replace(":50443", ":50080");							
				downloadUrl = "http://" + localAddress1+ "/webrelay/directdownload/" + config.token + "/?fi=" + entryId;				
				break;
			case 2:						
				String localAddress2 = config.webRelay.replace(":"+mTunnelConnection.getLocalHttpsPort(), ":"+mTunnelConnection.getLocalHttpPort());						
				downloadUrl = "http://" + localAddress2+ "/webrelay/directdownload/" + config.token + "/?fi=" + entryId;
				break;
			default:
				break;
			}

		}

		if (DBG) {																																															
			Log.d("HcConnection","getDownloadUrl() apiConfig != null =" + (config != null));
		}

		if (DBG) {
			Log.d("HcConnection","getDownloadUrl() ConnectionType=" + getConnectionType());
		}

		if (DBG) {
			Log.d("HcConnection","getDownloadUrl() downloadUrl   = " + downloadUrl);
		}
		return downloadUrl;
	}

	/**
	 * Returns null unless connected; otherwise it takes the config from the route named by the
	 * connection type.
	 */
	public synchronized ApiConfig getApiConfig(boolean forUploading)
			throws HcOperationException {
		Log.d("HcConnection", "getApiConfig() ConnectionType="
				+ getConnectionType());
		ApiConfig config = null;
		if (isConnected()) {
			switch (getConnectionType()) {
			case 1:
				if (mLanAccessConnection != null) {
					config = mLanAccessConnection.getApiConfig(forUploading);
				}
				break;
			case 2:
				if (mTunnelConnection != null) {
					config = mTunnelConnection.getApiConfig(forUploading);
				}
				break;
			default:
				break;
			}
		}
		return config;
	}

	@Override
	public void onIPChanged() {
		if (mLanAccessConnection != null) {
			mLanAccessConnection.resetParam();
		}
		if (mConnectionType == 1) {
			mConnectionType = 0;
			mState = new AtomicInteger(0);
		}
	}

	@Override
	public void onInitComplete(Boolean result, String appToken) {
		if (DBG) {
			Log.d("HcConnection", "onInitComplete result=" + result);
		}
	}

	@Override
	public void onDeInitComplete(Boolean result, String appToken) {
		if (DBG) {
			Log.d("HcConnection", "onDeInitComplete result=" + result);
			Log.d("HcConnection", "onDeInitComplete isCancelled()="
					+ isCancelled());
			Log.d("HcConnection", "onDeInitComplete appToken=" + appToken);
			Log.d("HcConnection",
					"onDeInitComplete mTunnelConnection != null is "
							+ (mTunnelConnection != null));
			Log.d("HcConnection", "onDeInitComplete isConnecting()="
					+ isConnecting());
		}
	}

	@Override
	public void onConnectResult(TunnelConnection connection, boolean bSuccess) {
		if (!isCancelled() && mTunnelConnection != null
				&& mTunnelConnection == connection) {
			if (DBG) {
				Log.d("HcConnection", "onConnectResult result=" + bSuccess);
			}
			if (bSuccess) {
				setConnectionType(2);
				setState(2);
				sendConnectionSuccess();
			} else {
				setConnectionType(0);
				setState(0);
				HcOperationException exception = new HcOperationException(
						6005, "");
				sendConnectionFailed(exception);
			}
		}
	}

	@Override
	public void onConnectionClosed(TunnelConnection connection) {
		if (!isCancelled() && mTunnelConnection != null
				&& mTunnelConnection == connection) {
			if (DBG) {
				Log.d("HcConnection", "onConnectionClosed");
			}
			if (getConnectionType() == 2) {
				setConnectionType(0);
				setState(0);
				sendConnectionClose();
			}
			mTunnelConnection = null;
		}
	}

	@Override
	public void onConnectionTimeOut(TunnelConnection connection) {
		if (!isCancelled() && mTunnelConnection != null
				&& mTunnelConnection == connection) {
			if (DBG) {
				Log.d("HcConnection", "onConnectionTimeOut");
			}
			if (getConnectionType() == 2) {
				setConnectionType(0);
				setState(0);
			}
		}
	}

}
