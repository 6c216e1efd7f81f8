/*
 * Finds a device on the local network by UDP broadcast, then obtains and caches an API
 * configuration from it. connect() binds a UDP socket and starts a background task that broadcasts
 * a request frame built by udpClientHeader(). It then blocks reading replies until one carries
 * error code 0, and stores the sender's address. getApiConfig() works only after a successful
 * connect(): it requests a token from that address on port 50443 and caches the result until it is
 * within an hour of expiring. A shared integer state (0 pending, 1 connecting, 2 connected, 3
 * cancelled) gates both steps, and cancellation sticks until resetParam() replaces the state.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.ObtainToken;
import com.teltario.service.cloudstorage.homecloud.request.ObtainTokenResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.google.api.client.util.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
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

import net.obmevia.aws.api.ApiConfig;

public class LanAccessConnection {

	private static final boolean DBG = HcConstants.DBG;
	
	private UserContext mUserContext;
	private String mRemoteDeviceId;
	/**
	 * Connection state, read through the is* methods; after construction it changes only through
	 * setState() or by resetParam() swapping in a new counter.
	 */
	private AtomicInteger mState;
	private AsyncTask<Void, Void, Boolean> mWorkTask;
	/**
	 * Text of the reply accepted by connect(); written as null instead once the connection is
	 * cancelled.
	 */
	private volatile String mUdpInfo;// DatagramPacket
	/**
	 * Source address of the accepted reply without its leading slash; getApiConfig() joins it with
	 * port 50443 to reach the device.
	 */
	private volatile String mHomeBoxIP;// homebox ip
	/**
	 * Configuration from the last successful token request; callers only ever receive
	 * field-by-field copies of it.
	 */
	private ApiConfig mApiConfig;
	/**
	 * Single-thread executor, so broadcast tasks from successive connect() calls run one after
	 * another, never side by side.
	 */
	private ExecutorService mSendingTaskExecutor;
	private AsyncTask<Void, Void, Void> mSendingTask;

	public LanAccessConnection(UserContext userContext, String remoteDeviceId) {
		mUserContext = userContext;
		mRemoteDeviceId = remoteDeviceId;
		mState = new AtomicInteger(0);
		mWorkTask = null;
		mUdpInfo = null;
		mHomeBoxIP = null;

		mApiConfig = null;
		mSendingTaskExecutor = Executors.newSingleThreadExecutor();
		mSendingTask = null;
	}
	
	
	/**
	 * Returns the object to its just-constructed condition so connect() can run again, also after
	 * cancel(), because a fresh counter at 0 replaces the cancelled one; a running broadcast task
	 * and the executor are left as they are.
	 */
	public void resetParam(){
		mState = new AtomicInteger(0);
		mWorkTask = null;
		mUdpInfo = null;
		mHomeBoxIP = null;
		mApiConfig = null;
		mSendingTask = null;
	}

	/**
	 * @return true if the connection is connected, or false if not
	 */
	public boolean isConnected() {
		return mState.get() == 2;
	}

	/**
	 * @return true if the connection is connecting, or false if not
	 */
	public boolean isConnecting() {
		return mState.get() == 1;
	}

	/**
	 * @return true if the connection is not started, or false if not
	 */
	public boolean isPending() {
		return mState.get() == 0;
	}

	/**
	 * @return true if the connection is cancelled, or false if not
	 */
	public boolean isCancelled() {
		return mState.get() == 3;
	}

	/**
	 * Once the state is 3 (cancelled) no later value is stored, so work finishing after cancel()
	 * cannot move it to connected; on cancellation any held work task is also cancelled with
	 * interruption and dropped.
	 */
	private void setState(int state) {
		if (!isCancelled()) {
			mState.set(state);
		}

		if (isCancelled() && mWorkTask != null) {
			mWorkTask.cancel(true);
			mWorkTask = null;
		}
	}

	/**
	 * Like setHomeBoxIP(), this stores null instead of the given value once cancelled, so no reply
	 * data survives cancel().
	 */
	private void setUdpInfo(String updInfo) {
		if (!isCancelled()) {
			mUdpInfo = updInfo;
		} else {
			mUdpInfo = null;
		}
	}

	private void setHomeBoxIP(String ip) {
		if (!isCancelled()) {
			mHomeBoxIP = ip;
		} else {
			mHomeBoxIP = null;
		}
	}

	/**
	 * Cancel the current task
	 */
	public void cancel() {
		setState(3);
	}


	private boolean isApiConfigExpire(String expireTime) {

		boolean isExpired = true;

		// Counts as expired unless more than 3,600,000 ms (one hour) remain: an expiry 90 minutes
		// ahead leaves 5,400,000 and is kept, one 30 minutes ahead leaves 1,800,000 and is
		// expired, as is any time already past.
		if ((new DateTime(expireTime).getValue())
				- System.currentTimeMillis() > (1 * 60 * 60 * 1000)) {
			Log.d("LanAccessConnection", "isApiConfigExpire false");
			isExpired = false;
		} else {
			Log.d("LanAccessConnection", "isApiConfigExpire true");
		}

		return isExpired;
	}
	
	/**
	 * Returns null when not connected, when the device is no longer known or when the token
	 * request fails; noReUse set to true skips the cache and the timing logs and is passed on to
	 * the token request.
	 */
	public synchronized ApiConfig getApiConfig(boolean noReUse) throws HcOperationException {
		if(DBG){
			Log.d("LanAccessConnection", "getApiConfig() isConnected()="+isConnected());
		}
		if (!isConnected()) {
			return null;
		}

		// Cache hit: a copy is returned so callers cannot alter the cached fields.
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
			ac.diskFreeSpace = mApiConfig.diskFreeSpace;
			ac.teamAdmin = mApiConfig.teamAdmin;
			
			return ac;
		}

		// Cleared before requesting so a failed request leaves no stale configuration cached.
		mApiConfig = null;
		
		HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(mRemoteDeviceId, true);
		if (hcDevice == null) {
			return null;
		}
		// The device is reached at the address found by connect(), on port 50443.
		ObtainToken token = new ObtainToken(mUserContext, mUserContext.getUserId(), hcDevice.getID(), mHomeBoxIP+":50443", hcDevice.getAccessCode());
		long startObtainToken = 0;
		String date = "";
		// Start time and timestamp are only taken on the logged path; with noReUse they stay 0 and
		// empty and are never used.
		if (!noReUse){
			startObtainToken = System.currentTimeMillis();
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = sDateFormat.format(new Date());
		}
		ObtainTokenResult tokenResult = token.execute(noReUse);
		if (tokenResult.isResultSuccess()) {
			if(!noReUse){
				long usedForObtainToken = System.currentTimeMillis() - startObtainToken;
				// Two log entries: first the token request's own result code, then a finish entry
				// with 0 here and 9 on the failure branch, both carrying the elapsed milliseconds.
				SendLogHelper.getSendLogHelperInstance().sendLog(
						"obtaintoken", hcDevice.getID(),
						tokenResult.getResultCode(), "", date,
						usedForObtainToken, "", "");
				SendLogHelper.getSendLogHelperInstance().sendLog(
						"loginfinish", hcDevice.getID(),
						0, "", date, usedForObtainToken, "", "");
			}

			// Built with the same port used in the request address.
			mApiConfig = tokenResult.getApiConfig("50443");
			ApiConfig ac = new ApiConfig();
			ac.token = mApiConfig.token;
			ac.webRelay = mApiConfig.webRelay;
			ac.infoRelay = mApiConfig.infoRelay;
			ac.searchServer = mApiConfig.searchServer;
			ac.packageDisplay = mApiConfig.packageDisplay;
			ac.capacity = mApiConfig.capacity;
			ac.expireDate = mApiConfig.expireDate;
			ac.teamFolderId = mApiConfig.teamFolderId;
			ac.diskFreeSpace = mApiConfig.diskFreeSpace;
			ac.teamAdmin = mApiConfig.teamAdmin;

			return ac;
		} else {
			if(!noReUse){
				long usedForObtainToken = System.currentTimeMillis() - startObtainToken;
				SendLogHelper.getSendLogHelperInstance().sendLog(
						"obtaintoken", hcDevice.getID(),
						tokenResult.getResultCode(), "", date,
						usedForObtainToken, "", "");
				SendLogHelper.getSendLogHelperInstance().sendLog(
						"loginfinish", hcDevice.getID(),
						9, "", date, usedForObtainToken, "", "");
			}
		}
		return null;
	}

	public void startSendingUdp(final DatagramSocket socket, final String areaUuid)
	{
		// At most one broadcast task at a time: while a task is still held, further calls do
		// nothing.
		if(null == mSendingTask)
		{
			mSendingTask = new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) 
				{
					int count = 0;
					// Inside the anonymous task isCancelled() resolves to AsyncTask's own method,
					// so stopSendingUpd() ends this loop; otherwise three broadcasts go out 500 ms
					// apart, and any exception ends sending early.
					while (!isCancelled() && count < 3) 
					{
						try 
						{	
							InetAddress broadCastAddr = InetAddress.getByName("255.255.255.255");
							
							byte[] sendData = udpClientHeader(areaUuid);
							
							DatagramPacket sendPacket = new DatagramPacket(sendData,
									sendData.length, broadCastAddr, 8585);
							socket.send(sendPacket);
							Thread.sleep(500);
						} 
						catch (Exception e) 
						{
							Log.e("LanAccessConnection", e.toString());
							break;
						}
						count++;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) 
				{
					// Frees the slot for a later connect(); a cancelled task does not reach
					// onPostExecute, which is why stopSendingUpd() clears the field itself.
					mSendingTask = null;
					super.onPostExecute(result);
				}				
				
			};
			mSendingTask.executeOnExecutor(mSendingTaskExecutor);
		}
	}

	public void stopSendingUpd()
	{
		if(null != mSendingTask)
		{
			mSendingTask.cancel(true);
			mSendingTask = null;
		} 
	}
	
	/**
	 * Blocks the calling thread while searching. It returns false when cancelled, already
	 * connecting or after 2 s with no packet, and true once a valid reply is stored. It throws
	 * code 5 when the device is unknown and 206 on other I/O errors.
	 */
	public boolean connect() throws HcOperationException
	{
		if(DBG){
			Log.d("LanAccessConnection", "start connect()");
		}
		// A call made while another is connecting returns false at once instead of starting a
		// second search.
		if (isCancelled() || isConnecting()) 
		{
			return false;
		}		
	
		DatagramSocket socket = null;
		setState(1);
		// Cleared before searching so a failed attempt leaves no address from an earlier success.
		setHomeBoxIP(null);
		setUdpInfo(null);
		HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(
				mRemoteDeviceId, true);

		if (hcDevice == null) {
			throw new HcOperationException(5, "device is missing");
		}
		try 
		{
			// Binds port 9000 or the next free port above it; replies are read on this same
			// socket.
			socket = createUdpSocket(9000);
			startSendingUdp(socket, hcDevice.getAreaUuid());

			int PACKAGE_SIZE = 1024;
			byte[] receiverData = new byte[PACKAGE_SIZE];
			DatagramPacket receivePacket = new DatagramPacket(receiverData,receiverData.length);
			String udpInfo;
			String homeBoxIP;
			while (true) 
			{
				try {
					// Each receive waits up to the socket's 2000 ms timeout; every arriving packet
					// restarts that wait, so a steady stream of rejected replies keeps the loop
					// going.
					socket.receive(receivePacket);// 等待接收HomeBox廣播的訊息

				}
				catch (SocketTimeoutException e) {
					Log.d("LanAccessConnection","socket receive time out");
					Log.e("LanAccessConnection", e.toString());
					setState(0);
					return false;
				}
				udpInfo = new String(receivePacket.getData(), 0, receivePacket.getLength());
				// The address's string form begins with a slash, which is removed to leave the
				// bare host address.
				homeBoxIP = receivePacket.getAddress().toString().replaceAll("/", "") .trim(); 
				
				// A reply with no Error Code field parses as 0 and is therefore accepted; the
				// message text below is only logged.
				int errorCode = getErrorCode(udpInfo);
				String errorMsg = getErrorMessage(udpInfo);
				
				if(DBG){
					Log.d("LanAccessConnection", " connect(), udpInfo = "+udpInfo);
					Log.d("LanAccessConnection", " connect(), errorcode = "+errorCode);
					Log.d("LanAccessConnection", " connect(), errorMsg = "+errorMsg);
					Log.d("LanAccessConnection", " connect(), homeBoxIP = "+homeBoxIP);
				}

				// Keep receiving until a valid reply arrives or the receive times out
				if (!isCancelled() && errorCode == 0 && homeBoxIP != null && homeBoxIP.length() > 0) {
					break;
				}
			}

			// Reached only after a valid reply; if cancel() ran in the meantime these setters
			// store null and the state stays cancelled.
			setHomeBoxIP(homeBoxIP);
			setUdpInfo(udpInfo);
			
			setState(2);
			return true;

		} catch (IOException e) {
			Log.e("LanAccessConnection", e.toString());
			setState(0);
			throw new HcOperationException(206, e.toString());

		} finally {
			// Runs on every exit, timeout and exceptions included, so broadcasting stops and the
			// port is released before any later attempt binds again.
			stopSendingUpd();
			
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					Log.e("LanAccessConnection", e.getMessage());
				}
			}
		}

	}
	
	
	/**
	 * Returns everything after the first "message:" up to the end of the packet, newlines
	 * included; for example "Error Code:3 message:busy" gives "busy". Returns empty text when the
	 * marker is absent or the input is null or empty.
	 */
	private String getErrorMessage(String updInfo) {
		
		Log.d("LanAccessConnection", "getErrorMessage() updInfo="+updInfo);		
		
		String errorMessageStr = "";

		if (updInfo == null || updInfo.length() == 0) {
			return errorMessageStr;
		}
		// error message:(?<=message:)[\s\S]+

		Pattern pat = Pattern.compile("(?<=message:)[\\s\\S]+");// 用正規表示法比對
		Matcher mat = pat.matcher(updInfo);

		// 查詢目標字串是否有符合此格式
		if (mat.find()) {
			errorMessageStr = mat.group().toString();// 取出匹配的字串
		}
		
		Log.d("LanAccessConnection", "getErrorMessage() errorMessage="+errorMessageStr);		
		
		return errorMessageStr;
	}
	
	/**
	 * 解析udp廣播封包，取出所帶的errorcode
	 * @param updInfo udp廣播封包內容
	 * @return errorcode, 0 if none found
	 */
	private int getErrorCode(String updInfo)
	{
		Log.d("LanAccessConnection", "getErrorCode() updInfo="+updInfo);		
		
		if(updInfo == null || updInfo.length() == 0)
		{
			return 0;
		}
		int errorcode = 0;
	    //error code:(?<=Error Code:)\d+
		Pattern pat = Pattern.compile("(?<=Error Code:)\\d+");//用正規表示法比對
		Matcher mat = pat.matcher(updInfo);
		//查詢目標字串是否有符合此格式
		if (mat.find())
		{
			try
			{
				errorcode = Integer.valueOf(mat.group().toString());//取出匹配的字串
			}
			catch (Exception ex)
			{
				Log.e("LanAccessConnection", ex.toString());
			}
		}
		
		Log.d("LanAccessConnection", "getErrorCode() errorCode="+errorcode);		
		
		return errorcode;
		
	}

	
	/**
	 * Builds the broadcast frame: the 9-byte manufacturer string, a 1-byte generation value, seven
	 * little-endian 2-byte fields, 8 reserved bytes, then the bodies. Positions count from the
	 * frame start: 9 + 1 + 14 + 8 = 32 (0x20) for the target name, 32 + 7 = 39 (0x27) for the
	 * command name and 39 + 7 = 46 (0x2e) for the area identifier.
	 */
	private byte[] udpClientHeader(String areaGuid) throws IOException 
	{
		Log.d("LanAccessConnection", "udpClientHeader areaGuid=" + areaGuid);

		String manufacture = "ASUSCloud";
		byte gen = 0x13;
		byte[] contentLength = parseIntTo2Bytes(0x00);
		byte[] targetNamePosition = parseIntTo2Bytes(0x20);
		byte[] targetNameLength = parseIntTo2Bytes(0x07);
		byte[] commandNamePosition = parseIntTo2Bytes(0x27);
		byte[] commandNameLength = parseIntTo2Bytes(0x07);
		byte[] argumentPosition = parseIntTo2Bytes(0x2e);
		byte[] argumentLength = parseIntTo2Bytes(areaGuid.length());
		// ByteBuffer puts the 4-byte int into the first half of an 8-byte buffer; with 0 all eight
		// bytes are zero.
		byte[] reserves = parseIntToBytes(0x08, 0x00);
		byte[] targetNameBody = "HomeBox".getBytes();
		byte[] commandNameBody = "GetHost".getBytes();

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try 
		{
			output.write(manufacture.getBytes());
			output.write(gen);
			output.write(contentLength);
			output.write(targetNamePosition);
			output.write(targetNameLength);
			output.write(commandNamePosition);
			output.write(commandNameLength);
			output.write(argumentPosition);
			output.write(argumentLength);
			output.write(reserves);
			output.write(targetNameBody);
			output.write(commandNameBody);
			output.write(areaGuid.getBytes());
		}
		catch (IOException e) 
		{
			throw e;
		}

		return output.toByteArray();
	}

	/**
	 * Low byte first: 0x20 gives {0x20, 0x00} and 0x0127 gives {0x27, 0x01}; bits above the lowest
	 * 16 are dropped.
	 */
	private static byte[] parseIntTo2Bytes(int number) throws IOException {
		byte[] returnBytes = new byte[] { (byte) (number & 0x000000FF),
				(byte) ((number >> 8) & 0xFF) };
		return returnBytes;
	}
	private static byte[] parseIntToBytes(int byteLength, int number) {
		return ByteBuffer.allocate(byteLength).putInt(number).array();
	}

	/**
	 * Tries successive ports until one binds, for example 9000 and then 9001 if 9000 is taken.
	 */
	private DatagramSocket createUdpSocket(int socketPort) throws SocketException {
		DatagramSocket datagramSocket = null;
		boolean loop = true;
		while (true) {
			try {
				datagramSocket = new DatagramSocket(socketPort);
				loop = false;

			} catch (SocketException e) {
				Log.e("UDP_BroadCast", "UDP BroadCast Port is used. socketPort=" + socketPort);
				socketPort++;
			}
			if (!loop) {
				break;
			}
		}
		Log.d("LanAccessConnection", "socketPort=" + socketPort);// 顯示目前的UDP port
		datagramSocket.setBroadcast(true);
		datagramSocket.setSoTimeout(2000);
		return datagramSocket;
	}
}
