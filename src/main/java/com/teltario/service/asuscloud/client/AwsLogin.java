/*
 * Signs a user in to the cloud service in two requests and packs the outcome as a JSON string
 * under one bundle key. authenticate first stores the user id and a hash of the trimmed,
 * lowercased password in the shared apiConfig. It then asks for the service gateway, then requests
 * a token, passing that same apiConfig to each request so values from earlier steps travel with
 * it. On success, fields from the token response are written into apiConfig and into the JSON. On
 * a non-zero status or an ApiException, buildErrorBundle supplies a placeholder JSON and the
 * status is added as errorCode.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.net.model.LinkEntry;
import app.net.model.TokenResponse;
import app.request.ListRequestBuilder;
import app.net.api.core.request.TokenRequest;
import app.net.util.HashUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AwsLogin {
	/**
	 * Taken from AppConfig.apiClient; authenticate writes login state into this object, so the
	 * values outlive the call.
	 */
	protected ApiConfig apiConfig = AppConfig.apiClient;
	String awsServerAddress;
	Context context;
	DeviceCipher passwordCipher;

	public AwsLogin(Context context) {
		this.context = context;
		passwordCipher = new DeviceCipher(context);
	}

	/**
	 * Builds the failure payload: each field but the password is the literal text "null", and
	 * token is "error". If JSON building throws, an empty bundle is returned, and the caller still
	 * puts errorCode into it.
	 */
	private Bundle buildErrorBundle(String strPassword) {
		Bundle awsResult = new Bundle();
	    JSONObject json = new JSONObject();
		try {
            json.put("serviceGateway", "null");
			json.put("webRelay", "null");
			json.put("password", passwordCipher.encrypt(strPassword.trim().toLowerCase()));
			json.put("infoRelay", "null");
			json.put("token", "error");
			json.put("expireDate", "null");
			json.put("packageDisplay", "null");
		} catch (JSONException e) {
			e.printStackTrace();
			return awsResult;
		}
		
		awsResult.putString("com.teltario.asusservice.aws", json.toString());
		return awsResult;
	}

	public Bundle authenticate(String id, String strPassword) {
	    Bundle awsResult = new Bundle();
	    
	    // With a missing id or password no request is made, and the returned bundle holds no
	    // errorCode key.
	    if(id == null || strPassword == null) 
		    return awsResult;
	    
		apiConfig.userid = id;
		apiConfig.hashedPassword = HashUtil.hash(strPassword.trim().toLowerCase());

		StringBuilder sb = new StringBuilder();
		sb.delete(0, sb.length());
		// 1. request ServiceGateway
		try {
			Log.d("AWSLogin.java", "authenticate apiCfg.userid:"+apiConfig.userid );
			ListRequestBuilder listReq = new ListRequestBuilder();
			LinkEntry result = (LinkEntry) listReq.execute(apiConfig);
			// Status 0 means success; any other status ends the login here and is passed on as
			// errorCode.
			if (result.getStatus() == 0) {
				apiConfig.serviceGateway = result.getTitle();
                // Drops a trailing port: "gw:8080" has its last colon at index 2, so it becomes
                // "gw". A colon at index 0 is left in place.
                if (apiConfig.serviceGateway.lastIndexOf(":") > 0) {
                    int nPortIndex = apiConfig.serviceGateway.lastIndexOf(":");
                    apiConfig.serviceGateway = apiConfig.serviceGateway.substring(0, nPortIndex);
                }

				sb.append("Got ServiceGateway : [").append(apiConfig.serviceGateway)
						.append("]");
			} else {
				sb.append("Request ServiceGateway Fail, Status:")
						.append(result.getStatus());
				Log.e("AWSLogin.java", sb.toString());
				awsResult = buildErrorBundle(strPassword);
				awsResult.putInt("errorCode", result.getStatus());
				return awsResult;
			}
		} catch (ApiException e) {
			sb.append("Request ServiceGateway Error:").append(
					e.getMessage());
			Log.e("AWSLogin.java", sb.toString() ,e);
			awsResult = buildErrorBundle(strPassword);
			awsResult.putInt("errorCode", e.status);
			return awsResult;
		}
		
		// 2. login aws
		try {
			sb.delete(0, sb.length());
			TokenRequest tokenReq = new TokenRequest();
			tokenReq.setServerAddress(awsServerAddress);
			TokenResponse tokenRes = (TokenResponse) tokenReq.execute(apiConfig);
			if (tokenRes.getStatus() == 0) {
				// Copies the token, servers and package details into apiConfig before the logging
				// and JSON building below read them back.
				apiConfig.token = tokenRes.getToken();
				apiConfig.searchServer = tokenRes.getSearchServer();
				apiConfig.infoRelay = tokenRes.getInfoRelay();
				apiConfig.webRelay = tokenRes.getWebRelay();
				apiConfig.packageDisplay = tokenRes.getPackageInfo().getDisplayName();
                apiConfig.capacity = tokenRes.getPackageInfo().getCapacity();
                apiConfig.expireDate = tokenRes.getPackageInfo().getExpireDate();
				sb.append("Got the token:[")
						.append(apiConfig.token).append("]\n")
						.append("awssearchServer:[")
						.append(apiConfig.searchServer).append("]\n")
						.append("InfoRelay:[").append(apiConfig.infoRelay)
						.append("]\n").append("WebRelay:[")
						.append(apiConfig.webRelay).append("]\n")
						.append("Package:[").append(apiConfig.packageDisplay).append(
								"]\n").append("Capacity:[").append(
								apiConfig.capacity).append("]\n").append(
								"ExpireDate:[").append(apiConfig.expireDate)
						.append("]");
			} else {
				sb.append("Acquire Token Fail, Status:[").append(
						tokenRes.getStatus()).append("]");
				Log.e("AWSLogin.java", sb.toString() );
				awsResult = buildErrorBundle(strPassword);
				awsResult.putInt("errorCode", tokenRes.getStatus());
				return awsResult;
			}
		} catch (ApiException e) {
			sb.append("Acquire Token Error:").append(e.getMessage());
			awsResult = buildErrorBundle(strPassword);
			awsResult.putInt("errorCode", e.status);
			return awsResult;
		}

		// The success JSON repeats the values now held in apiConfig; if building it throws, the
		// bundle is returned empty, without errorCode.
		JSONObject json = new JSONObject();
		try {
			json.put("token", apiConfig.token);
			json.put("awssearchserver", apiConfig.searchServer);
			json.put("infoRelay", apiConfig.infoRelay);
			json.put("webRelay", apiConfig.webRelay);
			json.put("packageDisplay", apiConfig.packageDisplay);
			json.put("expireDate", apiConfig.expireDate);
			json.put("serviceGateway", apiConfig.serviceGateway);
			json.put("password", passwordCipher.encrypt(strPassword.trim()));
		} catch (JSONException e) {
			e.printStackTrace();
			return awsResult;
		}
		
		Log.d("AWSLogin.java", "authenticate apiCfg.accountSyncState:"+apiConfig.accountSyncState );
		awsResult.putString("com.teltario.asusservice.aws",  json.toString());
		return awsResult;
	}

}
