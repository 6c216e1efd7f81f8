/*
 * Background job that brings one device within reach for an HcConnection and then picks a
 * transport. performWakeUp runs off the main thread. It fetches and refreshes the device, tries a
 * LAN connect if the device is online, or sends a wake-up request and polls until the device is
 * online or the timeout passes. onWakeUpFinished runs on the main thread with that result: it
 * marks the connection LAN-connected, starts a tunnel, or reports lastError. The task reads and
 * writes HcConnection's package fields directly and clears its wakeUpTask when done.
 */
package com.teltario.service.cloudstorage.client;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.api2.WakeupDeviceRequest;
import com.teltario.service.cloudstorage.api2.WakeupDeviceResult;
import com.teltario.service.cloudstorage.task.HttpClientManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/* package */class WakeUpTask extends AsyncTask<Void, Void, Boolean> {

	final HcConnection connection;
	final long timeoutSeconds;
	/**
	 * Starts as code 999 and is only ever replaced by another exception, so notifyError never
	 * receives null. A failure with no recorded cause reports 999.
	 */
	private HcOperationException lastError = new HcOperationException(
			999, "");

	WakeUpTask(HcConnection connection, long timeoutSeconds) {

		this.connection = connection;
		this.timeoutSeconds = timeoutSeconds;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		return performWakeUp(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {

		onWakeUpFinished(result);
	}

	protected Boolean performWakeUp(Void... params) {

		// A task cancelled before it starts does nothing.
		if (isCancelled()) {
			return false;
		}
		// The timeout is measured from here, so the device lookup and refresh count against it.
		long startTimeMillis = System.currentTimeMillis();

		HcDevice device = null;
		try {
			// Any lookup error ends the attempt, with that exception as lastError.
			device = this.connection.userContext.getDeviceManager().getDevice(
							this.connection.getDeviceId(), true);
		} catch (HcOperationException e) {

			this.lastError = e;
			return false;
		}
		
		if (HcConnection.logEnabled) {
            Log.d("HcConnection", "Wakeup mUserContext.isWifiConnected()="+ this.connection.userContext.isWifiConnected());
        }
		
		if (HcConnection.logEnabled) {
            Log.d("HcConnection", "Wakeup selectedDevice=" + device);
        }
		
		if (device == null) {
            this.lastError = new HcOperationException(5,
                    "device is missing");
            return false;
        }

		if (HcConnection.logEnabled) {
			Log.d("HcConnection", "wakeUp selectedDevice1 Name  ="
					+ device.getDeviceName());
			Log.d("HcConnection", "wakeUp selectedDevice1 Status="
					+ device.getStatus());
		}

        try {
            // An online device is refreshed only if its status is over 180000 ms old; a stamp
            // 200000 ms old triggers a refresh, one 60000 ms old does not. A device with any other
            // status is always refreshed first.
            if (device.isOnline() == true) {
                long e = System.currentTimeMillis();
                long refreshTime = e - device.getLastUpdateTime();
                Log.d("HcConnection", "jdoe refreshTime:" + refreshTime);
                if (refreshTime > 3 * 60 * 1000) {
                    Log.d("HcConnection", "jdoe 1111111111111111111111111111");
                    this.connection.userContext.getDeviceManager().refreshDevice(device);
                }
            } else {
                this.connection.userContext.getDeviceManager()
                        .refreshDevice(device);
            }
        } catch (HcOperationException e) {
            lastError = e;
            return false;
        }

		LanAccessConnection lanConnection = this.connection.lanConnection;
		if (lanConnection != null) {
			lanConnection.reset();
		}
		
		Log.d("HcConnection", "selectedDevice.getID:"+device.getDeviceId()+", selectedDevice.getStatus()"+device.getStatus());
		// send wake up if necessary
		if (device.isOffline()) {
			Log.d("HcConnection",  "selectedDevice.isOffline()");
			lastError = new HcOperationException(6990,
					"homecloud is offline!");
			return false;
		} else if (device.isOnline()) {
			// Host is awake

			if (this.connection.userContext.isWifiConnected()) {
				try {
					if (HcConnection.logEnabled && lanConnection != null) {
						Log.d("HcConnection",
								"start lanAccessConnection connect() , connected ="
										+ lanConnection.isConnected());
					}
					// A LAN failure here is recorded but still returns true, so onWakeUpFinished
					// goes on to the tunnel. Without Wi-Fi, the LAN is not tried at all.
					if (lanConnection != null
							&& lanConnection.connect()) {
						Log.d("HcConnection",
								"lanAccessConnection.connect() success in wakeup");
					}
					if (HcConnection.logEnabled && lanConnection != null) {
						Log.d("HcConnection",
								"end   lanAccessConnection connect(),  connected ="
										+ lanConnection.isConnected());
					}
				} catch (HcOperationException e) {
					lastError = e;
				}
			}

			return true;

		} else {

			// Only a sleeping device still within the timeout gets a wake-up request. Any other
			// status, or a timeout, ends with false and the current lastError.
			if (device.isSleeping()
					&& !this.connection.isTimedOut(startTimeMillis, this.timeoutSeconds)) {
				if (isCancelled()) {
					return false;
				}

				if (HcConnection.logEnabled) {
					Log.d("HcConnection", "WakeUp "
							+ this.connection.getDeviceId());
				}
				try {
					long start = System.currentTimeMillis();
					WakeupDeviceResult wakeupResult = (WakeupDeviceResult) (new WakeupDeviceRequest(
							connection.userContext,
							device.getLocalAddress(),
							this.connection.getDeviceId()))
							.executeSimple();

					// The request call returns its result directly, so cancellation is rechecked
					// after it.
					if (isCancelled()) {
						return false;
					}

					if (HcConnection.logEnabled) {
						Log.d("HcConnection", "WakeUp wakeupDeviceResult "
								+ wakeupResult.isSuccess());
					}

					// A successful request is reported to HttpClientManager with its elapsed
					// milliseconds before polling begins.
					if (wakeupResult.isSuccess()) {
						long passtime = System.currentTimeMillis() - start;
						SimpleDateFormat fmt = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String opTime = fmt.format(new Date());
						HttpClientManager.getInstance().submitTask(
								"wakeupdevice", connection.getDeviceId(),
								wakeupResult.getResultCode(), "", opTime, passtime,
								"", "");

						// poll until the device reports online or the timeout expires
						do {
							// With the 30 s timeout from connect2, the loop gives up once more
							// than 30 whole seconds have passed since startTimeMillis.
							if (this.connection.isTimedOut(startTimeMillis, this.timeoutSeconds)) {
								return false;
							}

							if (this.connection.userContext.isWifiConnected()) {
								if (HcConnection.logEnabled) {
									Log.d("HcConnection", "...try lanAccess start... ");
									if (lanConnection != null) {
										Log.d("HcConnection", "  lanAccessConnection isPending   =" + lanConnection.isIdle());
										Log.d("HcConnection", "  lanAccessConnection isConnecting=" + lanConnection.isConnecting());
										Log.d("HcConnection", "  lanAccessConnection isConnected =" + lanConnection.isConnected());
										Log.d("HcConnection", "  lanAccessConnection isCancelled =" + lanConnection.isStopped());
									}
									Log.d("HcConnection", "...try lanAccess end..... ");
								}

								// On Wi-Fi, each pass tries the LAN and returns true on success.
								// These passes have no sleep between them.
								if (lanConnection != null && lanConnection.connect()) {
									Log.d("HcConnection", "lanAccessConnection.connect() success in wakeup");

									return true;
								}

							} else {
								try {
									if (HcConnection.logEnabled) {
										Log.d("HcConnection", "WakeUp sleep...");
									}
									// Off Wi-Fi, each pass waits 2 s. An interrupt from
									// cancel(true) is caught here, and the cancellation check
									// below then ends the task.
									Thread.sleep(2000);
								} catch (Exception e) {
									Log.e("HcConnection", e.toString());
								}
							}

							if (isCancelled()) {
								return false;
							}

							try {
								// The refresh updates the device status that the loop condition
								// reads.
								this.connection.userContext.getDeviceManager().refreshDevice(device);
							} catch (HcOperationException e) {
								this.lastError = e;
								return false;
							}
						} while (!device.isOnline());

						// Online without a LAN connection still returns true, leaving
						// onWakeUpFinished to try the tunnel.
						return true;
					}

					// A failed request reports its result code plus a loginfinish entry with code
					// 6, then falls through to return false.
					long passtime = System.currentTimeMillis() - start;
					SimpleDateFormat fmt = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String opTime = fmt.format(new Date());
					HttpClientManager.getInstance().submitTask(
							"wakeupdevice", device.getDeviceId(),
							wakeupResult.getResultCode(), "", opTime, passtime,
							"", "");
					HttpClientManager.getInstance().submitTask(
							"loginfinish", device.getDeviceId(), 6, "",
							opTime, passtime, "", "");
				} catch (HcOperationException e) {
					lastError = e;
					Log.e("HcConnection", e.toString());
				}
			}
		}

		return false;
	}

	protected void onWakeUpFinished(Boolean success) {

		if (HcConnection.logEnabled) {
			Log.d("HcConnection", "WakingUp onPostExecute result=" + success
					+ " isCancelled()=" + this.connection.isCancelled2());

			if (this.connection.lanConnection != null) {
				Log.d("HcConnection",
						"WakingUp onPostExecute isConnected="
								+ this.connection.lanConnection
										.isConnected());
			}

			if (lastError != null) {
				Log.d("HcConnection",
						"WakingUp onPostExecute hcOperationException error code="
								+ lastError.getErrorCode());
				Log.d("HcConnection",
						"WakingUp onPostExecute hcOperationException error message="
								+ lastError.getMessage());
			}
		}

		// Cleared before the cancel check, so a finished task never blocks a later wakeUp.
		this.connection.wakeUpTask = null;
		// A connection cancelled in the meantime gets no state change or callback.
		if (this.connection.isCancelled2()) {
            return;
        }

		if (success) {

			// The LAN wins if it connected during the wake-up: type 1, state connected, and
			// listeners are told.
			if (this.connection.lanConnection != null
					&& this.connection.lanConnection.isConnected()) {

				Log.d("HcConnection",
						"WakingUp  mLanAccessConnection.isConnected()");

				this.connection.setConnectionType(1);
				this.connection.setState(2);

				this.connection.notifyConnected();

				return;
			}

			if (this.connection.userContext.isNetworkConnected()) {
                try {
                    // Reuses an existing tunnel, or else asks the manager for one for this user
                    // and device.
                    if (this.connection.tunnelConnection == null) {
                        this.connection.tunnelConnection = TunnelConnectionManager.INSTANCE
                            .getTunnelConnection(this.connection.userContext,
                                    this.connection.userContext.getUserId(),
                                    this.connection.deviceId);
                    }

                    TunnelConnectionManager.INSTANCE.connect(
                        this.connection.tunnelConnection, true);
                    // State stays connecting (1); onTunnelStatus later sets connected or reports
                    // 6005.
                    return;
                } catch (HcOperationException e) {
                    this.connection.tunnelConnection = null;
                    lastError = e;
                }
            } else {
				// A wake-up success without a network takes the failure path with code 206.
				lastError = new HcOperationException(206,
						"network is not available");
			}
		}

        // failed
        this.connection.setConnectionType(0);
        // Every unsuccessful outcome ends here: idle, type 0, and lastError passed to the
        // listeners.
        this.connection.setState(0);
        this.connection.notifyError(lastError);
	}

}
