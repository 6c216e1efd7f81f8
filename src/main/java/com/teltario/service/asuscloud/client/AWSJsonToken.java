/*
 * Parses a JSON object text into a map of six fixed string fields, keyed by the public constant
 * names, and returns null if any field is absent.
 */
package com.teltario.service.asuscloud.client;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AWSJsonToken
{
	public static String TOKEN = "token";
	public static String INFORELAY = "infoRelay";
	public static String WEBRELAY = "webRelay";
	public static String PACKAGEDISPLAY = "packageDisplay";
	public static String EXPIREDATE = "expireDate";
	public static String PASSWORD = "password";
	
	public static HashMap getToken(String jsonToken)
	{
		HashMap<String, String> tokens = new HashMap<String, String>();
		try {
			JSONTokener jsonParser = new JSONTokener(jsonToken);
			// A top-level value that is not an object throws ClassCastException, which the catch
			// below does not handle.
			JSONObject content = (JSONObject) jsonParser.nextValue();
			// getString throws JSONException for a missing key, so the caller gets null, never a
			// partial map.
			tokens.put(TOKEN, content.getString(TOKEN));
			tokens.put(INFORELAY, content.getString(INFORELAY));
			tokens.put(WEBRELAY, content.getString(WEBRELAY));
			tokens.put(PACKAGEDISPLAY, content.getString(PACKAGEDISPLAY));
			tokens.put(EXPIREDATE, content.getString(EXPIREDATE));
			tokens.put(PASSWORD, content.getString(PASSWORD));

		} catch (JSONException ex) {
			ex.printStackTrace();
			return null;
		}
		return tokens;
		
	}
}
