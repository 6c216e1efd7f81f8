/*
 * Finds a storage device on the local network by UDP broadcast, then fetches and caches an API
 * token config from it. connect() binds a local socket and has UdpBroadcastTask send discovery
 * packets on a single-thread executor. It then blocks reading replies until one carries error code
 * 0 and a sender address, and keeps that address in serverIp. getApiConfig() works only once state
 * is CONNECTED, and it requests a token from serverIp on port 50443. State moves from IDLE to
 * CONNECTING and then to CONNECTED or back to IDLE; STOPPED is sticky until reset().
 */
package com.teltario.service.cloudstorage.client;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.task.HttpClientManager;
import com.teltario.service.cloudstorage.api2.ObtainTokenRequest;
import com.teltario.service.cloudstorage.api2.ObtainTokenResult;
import app.net.api.ApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanAccessConnection {
	private static final String TAG = "LanAccessConnection";
	private static final boolean DEBUG = HcConstants.enabled;

	private static final int HEADER_APDU = 0x13;
	private static final int CONNECTION_TIMEOUT = 2000;

	/**
	 * Values held in state; setState can never move out of STOPPED, only reset() does by replacing
	 * the counter.
	 */
	private static final int IDLE = 0;
	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;
	private static final int STOPPED = 3;

	private CloudClient context;
	private String deviceId;

	private AtomicInteger state;
	private AsyncTask<Void, Void, Boolean> connectTask;
	private volatile String udpInfo;
	private volatile String serverIp;
	private ApiConfig apiConfig;

	private ExecutorService executor;
	/**
	 * Package-private so UdpBroadcastTask can clear it when it finishes.
	 */
	AsyncTask<Void, Void, Void> broadcastTask;

	/**
	 * Writes value big-endian into the first four bytes of a buffer of length bytes and leaves the
	 * rest zero, so intToBytes(8, 0) gives eight zero bytes; a length under four throws
	 * BufferOverflowException.
	 */
	private static byte[] intToBytes(int length, int value) {
		return ByteBuffer.allocate(length).putInt(value).array();
	}

	/**
	 * Two bytes, low byte first, with bits above 16 dropped: 0x20 becomes {0x20, 0x00} and 300
	 * becomes {0x2C, 0x01}.
	 */
	private static byte[] shortToBytes(int value) {
		return new byte[] { (byte) (value & 0xFF), (byte) (value >> 8 & 0xFF) };
	}

	/**
	 * Returns everything after the first "message:" up to the end of the reply, newlines included;
	 * for "Error Code:12\nmessage:busy" that is "busy". A null or empty reply, or one with no
	 * marker, gives an empty string.
	 */
	private String getErrorMessage(String updInfo) {
		String errorMessage = "";

		Log.d(TAG, "getErrorMessage() updInfo=" + updInfo);
		if (updInfo != null && updInfo.length() != 0) {
			String errorRegex = "(?<=message:)[\\s\\S]+";
			Pattern pattern = Pattern.compile(errorRegex);
			Matcher matcher = pattern.matcher(updInfo);
			if (matcher.find()) {
				errorMessage = matcher.group().toString();
			}
			Log.d(TAG, "getErrorMessage() errorMessage=" + errorMessage);
		}

		return errorMessage;

	}

	/**
	 * Reads the digits directly after "Error Code:", with no space allowed. A missing marker, or
	 * digits too large for an int (the NumberFormatException is caught), leaves 0, which connect()
	 * takes as success.
	 */
	private int getErrorCode(String updInfo) {
		int errorCode = 0;

		Log.d(TAG, "getErrorCode() updInfo=" + updInfo);
		if (updInfo != null && updInfo.length() != 0) {
			String errorRegex = "(?<=Error Code:)\\d+";
			Pattern pattern = Pattern.compile(errorRegex);
			Matcher matcher = pattern.matcher(updInfo);
			if (matcher.find()) {
				try {
					errorCode = Integer.valueOf(matcher.group().toString());
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
			Log.d(TAG, "getErrorCode() errorCode=" + errorCode);
		}

		return errorCode;
	}

	/**
	 * Once STOPPED is set, later values are ignored, and every call made while stopped also
	 * cancels any pending connect task.
	 */
	private void setState(int value) {
		if (!isStopped()) {
			state.set(value);
		}

		if (isStopped() && connectTask != null) {
			connectTask.cancel(true);
			connectTask = null;
		}
	}

	/**
	 * After stop() the value is forced to null, so a connect() that finishes late cannot publish
	 * its result.
	 */
	private void setUdpInfo(String value) {
		if (!isStopped()) {
			udpInfo = value;
		} else {
			udpInfo = null;
		}
	}

	/**
	 * Same stop rule as setUdpInfo.
	 */
	private void setServerIp(String value) {
		if (!isStopped()) {
			serverIp = value;
		} else {
			serverIp = null;
		}
	}

	/**
	 * @param context
	 *            element that contains the current global references
	 * @param deviceId
	 *            identifier of the assigned Cloud Storage device
	 */
	public LanAccessConnection(CloudClient context, String deviceId) {
		this.context = context;
		this.deviceId = deviceId;
		this.state = new AtomicInteger(IDLE);
		this.connectTask = null;
		this.udpInfo = null;
		this.serverIp = null;
		this.apiConfig = null;

		executor = Executors.newSingleThreadExecutor();
		broadcastTask = null;
	}

	/**
	 * Starting a fresh counter at IDLE is the only way out of STOPPED; the executor is kept, and
	 * the broadcast task reference is dropped without cancelling it.
	 */
	public void reset() {
		state = new AtomicInteger(IDLE);
		connectTask = null;
		udpInfo = null;
		serverIp = null;
		apiConfig = null;

		broadcastTask = null;
	}

	/**
	 * Binds from socketPort upward, adding one after each SocketException: if 9000 is taken and
	 * 9001 is free, the socket uses 9001. Broadcast is enabled, and each receive() waits at most
	 * CONNECTION_TIMEOUT, 2000 ms.
	 */
	private DatagramSocket createSocket(int socketPort) throws SocketException {
		DatagramSocket socket = null;
		boolean portIsUsed = true;
		while (portIsUsed) {
			try {
				socket = new DatagramSocket(socketPort);
				portIsUsed = false;
			} catch (SocketException e) {
				Log.e("UDP_BroadCast", "UDP BroadCast Port is used. socketPort=" + socketPort);
				portIsUsed = true;
				socketPort++;
			}
		}
		Log.d(TAG, "socketPort=" + socketPort);

		socket.setBroadcast(true);
		socket.setSoTimeout(CONNECTION_TIMEOUT);

		return socket;
	}

	/**
	 * Layout: a fixed 9-byte ASCII prefix, the one-byte APDU header, six two-byte little-endian
	 * fields, the name length in two little-endian bytes, eight zero bytes, two 7-byte ASCII
	 * markers, then the name in the default charset. The fixed part is 46 bytes, so a host name
	 * "box1" yields a 50-byte packet.
	 */
	final byte[] buildBroadcastPacket(String productNameStr) throws IOException {
		Log.d(TAG, "udpClientHeader areaGuid=" + productNameStr);
		final byte[] startApduName = "ASUSCloud".getBytes();
		final byte[] apduHeader = { (byte) HEADER_APDU };

		final byte[] openReservation = shortToBytes(0);
		final byte[] openApduId = shortToBytes(0x20);
		final byte[] openRspParam = shortToBytes(0x7);
		final byte[] closeApduId = shortToBytes(0x27);
		final byte[] closeRspParam = shortToBytes(0x7);
		final byte[] closeReservation = shortToBytes(0x2E);

		// Counted in chars of the string, not in encoded bytes.
		final byte[] productNameLenBuf = shortToBytes(productNameStr.length());
		final byte[] GetType = intToBytes(8, 0);
		final byte[] homeBoxName = "HomeBox".getBytes();
		final byte[] getHost = "GetHost".getBytes();

		/*
		 * build packet
		 */
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			output.write(startApduName);
			output.write(apduHeader);
			output.write(openReservation);
			output.write(openApduId);
			output.write(openRspParam);
			output.write(closeApduId);
			output.write(closeRspParam);
			output.write(closeReservation);

			output.write(productNameLenBuf);
			output.write(GetType);
			output.write(homeBoxName);
			output.write(getHost);
			output.write(productNameStr.getBytes());
		} catch (IOException e) {
			throw e;
		}

		return output.toByteArray();
	}

	/**
	 * Only one broadcast runs at a time, and a call while broadcastTask is set does nothing. The
	 * task runs on the single-thread executor, so this returns at once.
	 */
	public void startBroadcast(final DatagramSocket socket, final String productNameStr) {
		if (broadcastTask == null) {
			broadcastTask = new UdpBroadcastTask(this, productNameStr, socket);
			broadcastTask.executeOnExecutor(executor, new Void[0]);
		}
	}

	/**
	 * cancel(true) interrupts the task's sleep, which ends its send loop.
	 */
	public void stopBroadcast() {
		if (broadcastTask != null) {
			broadcastTask.cancel(true);
			broadcastTask = null;
		}
	}

	public boolean isConnected() {
		return (state.get() == CONNECTED);
	}

	public boolean isConnecting() {
		return (state.get() == CONNECTING);
	}

	public boolean isIdle() {
		return (state.get() == IDLE);
	}

	public boolean isStopped() {
		return (state.get() == STOPPED);
	}

	public void stop() {
		setState(STOPPED);
	}

	/**
	 * Blocks the calling thread until a valid reply, a receive timeout or an I/O error, and
	 * returns false at once when stopped or already connecting. It sets IDLE and then throws code
	 * 5 when the device is unknown, or code 206 on socket errors.
	 */
	public boolean connect() throws HcOperationException {
		if (DEBUG) {
			Log.d(TAG, "start connect()");
		}

		if (isStopped() || isConnecting()) {
			return false;
		}

		setState(CONNECTING);
		setServerIp(null);
		setUdpInfo(null);
		HcDevice hcDevice = this.context.getDeviceManager().getDevice(deviceId, true);
		if (hcDevice == null) {
			setState(IDLE);
			throw new HcOperationException(5, "device is missing");
		}

		DatagramSocket socket = null;
		try {
			// The same socket both sends the broadcasts and receives the replies.
			socket = createSocket(9000);
			startBroadcast(socket, hcDevice.getHostName());

			final byte[] buffer = new byte[1024];

			final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			// this blocks the connecting thread for the UDP IO operations
			// so it should ensure this is not being called on the UI thread
			int errorCode = -1;
			String errorMeg = "";
			String udpInfo;
			String serverIP;
			// Each receive() waits up to 2000 ms, and any such gap ends discovery with false, even
			// after rejected replies. A reply is accepted only with error code 0 (or no code) and
			// a non-empty sender address; while stopped, every reply is skipped until the timeout.
			do {
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException ste) {
					Log.d(TAG, "socket receive time out");
					Log.e(TAG, ste.toString());
					setState(IDLE);
					return false;
				}
				// Only the received bytes are decoded, and replies over 1024 bytes are cut to the
				// buffer size.
				udpInfo = new String(packet.getData(), 0, packet.getLength());
				serverIP = packet.getAddress().toString().replaceAll("/", "").trim();
				errorCode = getErrorCode(udpInfo);
				errorMeg = getErrorMessage(udpInfo);
				if (DEBUG) {
					Log.d(TAG, " connect(), udpInfo = " + udpInfo);
					Log.d(TAG, " connect(), errorcode = " + errorCode);
					Log.d(TAG, " connect(), errorMsg = " + errorMeg);
					Log.d(TAG, " connect(), homeBoxIP = " + serverIP);
				}
			} while (isStopped() || errorCode != 0 || serverIP == null || serverIP.length() <= 0);

			// Results are stored before CONNECTED is set, so a caller that sees CONNECTED finds
			// serverIp already set. If stop() came in meanwhile, the setters store null and the
			// state stays STOPPED.
			setServerIp(serverIP);
			setUdpInfo(udpInfo);
			setState(CONNECTED);
			return true;

		} catch (final IOException ioe) {
			Log.e(TAG, ioe.toString());
			setState(IDLE);
			throw new HcOperationException(206, ioe.toString());
		} finally {
			// Runs on every exit, so the broadcast is cancelled and the socket released whether
			// connect succeeded, timed out or threw.
			stopBroadcast();
			if (socket != null){
				try {
					socket.close();
				}
				catch( Exception e ) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * Parses an RFC 3339 time with DateTime and treats the config as expired when an hour
	 * (3,600,000 ms) or less remains: with 30 minutes left the difference is 1,800,000, so this
	 * returns true.
	 */
	private boolean isApiConfigExpired(final String time) {
		boolean isConfigExpired = false;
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
	 * Synchronized so concurrent callers share one token fetch, and returns null unless CONNECTED.
	 * A lightweight call, a missing cache or a near-expiry cache triggers a new request; otherwise
	 * the cached config is used.
	 */
	public synchronized ApiConfig getApiConfig(boolean isLightWeight) throws HcOperationException {
		if (DEBUG) {
			Log.d(TAG, "getApiConfig() isConnected()=" + isConnected());
		}
		if (!isConnected()) {
			return null;
		}

		if (isLightWeight || apiConfig == null || isApiConfigExpired(apiConfig.expireDate)) {
			// Cleared first, so a failed fetch or a missing device leaves no cached config.
			apiConfig = null;

			HcDevice hcDevice = this.context.getDeviceManager().getDevice(deviceId, true);
			if (hcDevice == null) {
				return null;
			}
			// The token request goes to the discovered LAN address on port 50443.
			ObtainTokenRequest obtainTokenRequest = new ObtainTokenRequest(context, context.getUserId(), hcDevice.getDeviceId(), serverIp+":50443", hcDevice.getServerUrl());

			long requestTime = 0;
			String obtainTokenTime = "";
			// Only full (non-lightweight) requests are timed and reported.
			if( !isLightWeight ) {
				requestTime = System.currentTimeMillis();
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				obtainTokenTime = fmt.format(new Date());
			}
			ObtainTokenResult obtainTokenResult = (ObtainTokenResult) obtainTokenRequest.execute2(isLightWeight);
			if (obtainTokenResult.isSuccess()) {
				if( !isLightWeight ) {
					long duration = System.currentTimeMillis() - requestTime;
					// Two events are reported: obtaintoken with the response status, and
					// loginfinish with 0 here or 9 on failure.
					HttpClientManager.getInstance().submitTask("obtaintoken", hcDevice.getDeviceId(), obtainTokenResult.getStatus(), "",  obtainTokenTime, duration, "", "");
					HttpClientManager.getInstance().submitTask("loginfinish", hcDevice.getDeviceId(), 0, "",  obtainTokenTime, duration, "", "");
				}

				apiConfig = obtainTokenResult.toApiConfig("50443");
				
				// Callers get a new object with ten fields copied, so reassigning its fields
				// leaves the cached config untouched.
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
					HttpClientManager.getInstance().submitTask("obtaintoken", hcDevice.getDeviceId(), obtainTokenResult.getStatus(), "", obtainTokenTime, duration,  "", "");
					HttpClientManager.getInstance().submitTask("loginfinish", hcDevice.getDeviceId(), 9, "", obtainTokenTime, duration, "", "");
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

}
