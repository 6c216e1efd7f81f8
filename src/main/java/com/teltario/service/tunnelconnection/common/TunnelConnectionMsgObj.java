/*
 * Carries tunnel-connection fields across a Parcel as one JSON string. writeToParcel writes every
 * field into a JSONObject and stores its text, and the Parcel constructor parses that text back
 * into fields. Keys on the wire differ from field names in places, such as "passWD", "strNATtype"
 * and "tnlType". Booleans travel as 1 or 0. Parcel reads go through CREATOR, which delegates to
 * the Parcel constructor.
 */
package com.teltario.service.tunnelconnection.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TunnelConnectionMsgObj implements Parcelable {
	static {
		// Logged once, when the class is first loaded.
		Log.d("version", "tunnelconnection-api-beta1");
	}

	public static String TAG = "MsgObj";
	private Object account;
	private String token;
    private String passWord;
    private String userId;
    private int instId;
    private String deviceId;
    private String fromDeviceId;
    private String toDeviceId;
    private String natTypeStr;
    private String transId;
    private String iceInfo;
    private int callId;
    private int statusCode;
    private int natType;
    private int tunnelType;
    private int errMsg;
    private String httpLocalPort;
    private String httpsLocalPort;
    private String appData;
    private boolean success = false;
    private boolean reconnect = false;
    private boolean supportedUdp = false;
    private boolean deInitAll = false;
    
    public TunnelConnectionMsgObj() {
    	
    }

	/**
	 * Reads exactly one string, the same one writeToParcel writes. A null string leaves every
	 * field at its default.
	 */
	public TunnelConnectionMsgObj(Parcel in) {
		try {
			String jsonStr = in.readString();
			if (jsonStr == null) {
				android.util.Log.d(TAG, "read pacel is null");
			} else {
				// Only this parse can throw here, because the opt* reads fall back to defaults. A
				// malformed string therefore leaves all fields at their defaults.
				JSONObject jsonObj = new JSONObject(jsonStr);
				
				// Read back as a String whatever type was written, and a null account written as
				// "" comes back as "" rather than null.
				account = jsonObj.optString("account", null);
				token = jsonObj.optString("token", null);
				passWord = jsonObj.optString("passWD", null);
				userId = jsonObj.optString("userId", null);
				// A missing or non-numeric int key reads as 0.
				instId = jsonObj.optInt("instId");
				deviceId = jsonObj.optString("deviceId", null);
				fromDeviceId = jsonObj.optString("fromDeviceId", null);
				toDeviceId = jsonObj.optString("toDeviceId", null);
				natTypeStr = jsonObj.optString("strNATtype", null);
				transId = jsonObj.optString("strTransId", null);
				iceInfo = jsonObj.optString("strIceInfo", null);
				callId = jsonObj.optInt("callId");
				statusCode = jsonObj.optInt("statusCode");
				natType = jsonObj.optInt("natType");
				tunnelType = jsonObj.optInt("tnlType");
				errMsg = jsonObj.optInt("errMsg");
				httpLocalPort = jsonObj.optString("httpLocalPort", null);
				httpsLocalPort = jsonObj.optString("httpsLocalPort", null);
				appData = jsonObj.optString("appData", null);
				// Only the value 1 reads as true, so a missing key gives false.
				success = jsonObj.optInt("bSuccess") == 1 ? true : false;
				reconnect = jsonObj.optInt("bReconnect") == 1 ? true : false;
				supportedUdp = jsonObj.optInt("bSupportedUdp") == 1 ? true : false;
				deInitAll = jsonObj.optInt("bDeInitAll") == 1 ? true : false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			android.util.Log.d(TAG, "Json exception: " + e.toString());
		}
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setInstId(int id) {
		instId = id;
	}
	
	public void setToken(String auth) {
		token = auth;
	}
	
	public void setDeInitAll(boolean deInit) {
		deInitAll = deInit;
	}
	
	public int getInstId() {
		return instId;
	}
	
	public void setCallId(int id) {
		callId = id;
	}
	
	public void setFromDeviceId(String id) {
		fromDeviceId = id;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setToDeviceId(String id) {
		toDeviceId = id;
	}
	
	public String getNatTypeStr() {
		return natTypeStr;
	}
	
	public void setHttpLocalPort(String port) {
		httpLocalPort = port;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getTransId() {
		return transId;
	}
	
	public void setHttpsLocalPort(String port) {
		httpsLocalPort = port;
	}
	
	public String getIceInfo() {
		return iceInfo;
	}
	
	public void setAppData(String app) {
		appData = app;
	}
	
	public int getCallId() {
		return callId;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public int getNatType() {
		return natType;
	}
	
	public int getTunnelType() {
		return tunnelType;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public boolean isReconnect() {
		return reconnect;
	}
	
	public boolean isSupportedUdp() {
		return supportedUdp;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		JSONObject jsonObj = new JSONObject();
		try {
			// account is the only field given a placeholder for null; for the others, put with a
			// null value leaves the key out, and the reader's null default restores them.
			if(account == null) {
				jsonObj.put("account", "");
			} else {
				jsonObj.put("account", account.toString());
			}
			jsonObj.put("token", token);
			jsonObj.put("passWD", passWord);
			jsonObj.put("userId", userId);
			jsonObj.put("instId", instId);
			jsonObj.put("deviceId", deviceId);
			jsonObj.put("fromDeviceId", fromDeviceId);
			jsonObj.put("toDeviceId", toDeviceId);
			jsonObj.put("strNATtype", natTypeStr);
			jsonObj.put("strTransId", transId);
			jsonObj.put("strIceInfo", iceInfo);
			jsonObj.put("callId", callId);
			jsonObj.put("statusCode", statusCode);
			jsonObj.put("natType", natType);
			jsonObj.put("tnlType", tunnelType);
			jsonObj.put("errMsg", errMsg);
			jsonObj.put("httpLocalPort", httpLocalPort);
			jsonObj.put("httpsLocalPort", httpsLocalPort);
			jsonObj.put("appData", appData);
			// Encoded as 1 or 0 to match the reader's check for 1.
			jsonObj.put("bSuccess", success ? 1 : 0);
			jsonObj.put("bReconnect", reconnect ? 1 : 0);
			jsonObj.put("bSupportedUdp", supportedUdp ? 1 : 0);
			jsonObj.put("bDeInitAll", deInitAll ? 1 : 0);
    	} catch (JSONException e) {
    		e.printStackTrace();
    		android.util.Log.d(TAG, "JSONException: " + e.toString());
    	}
		// Written even if a put failed, so the reader then sees only the fields added before the
		// failure.
		dest.writeString(jsonObj.toString());
	}
	
	/**
	 * Parcel deserialization of this type goes through this creator.
	 */
	public static final Parcelable.Creator<TunnelConnectionMsgObj> CREATOR = new TunnelConnectionMsgObjCreator();

}
