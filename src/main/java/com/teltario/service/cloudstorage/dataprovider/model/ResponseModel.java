/*
 * Carries a response across process boundaries as a Parcelable by packing every field into one
 * JSON string. writeToParcel builds a JSONObject and writes its text with a single writeString.
 * The Parcel constructor reads that string back and parses it key by key, so both sides must use
 * the same key names, including the capitalized "ErrMsg". toString delegates to
 * JsonModelFormatter. In both constructors the lists start empty and autosyncState starts at -1.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.teltario.service.cloudstorage.dataprovider.util.JsonModelFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseModel implements Parcelable{
    @Override
    public String toString() {

        return JsonModelFormatter.toJson(this);
    }

    public int statusCode;
    public List<String> deviceNames;
    public List<String> deviceIds;
    public List<Integer> deviceStates;
    public int resultCode;
    public int errMsg;
    public String accountName;
    public int isLogin;
    public String resultText;
    public String accountType;
    public String authTokenType;
    /**
     * -1 marks a state that was never set: both constructors start with it, and the parser falls
     * back to it when the key is missing.
     */
    public int autosyncState;
    public int firstFetch;

    public String token;

    /**
     * Lists start empty rather than null so callers can iterate them at once. writeToParcel still
     * checks for null because the fields are public and can be replaced.
     */
    public ResponseModel(){
        deviceNames = new ArrayList<String>();
        deviceIds = new ArrayList<String>();
        deviceStates = new ArrayList<Integer>();
        autosyncState = -1;
    }

    public ResponseModel(Parcel src) {
        deviceNames = new ArrayList<String>();
        deviceIds = new ArrayList<String>();
        deviceStates = new ArrayList<Integer>();
        autosyncState = -1;
        // The one string written by writeToParcel, holding the whole object.
        String source = src.readString();
        // The parcel content carries the account token, so only its length is logged.
        Log.d("Robin", "ResponseModel, parecel in string length = " + (source == null ? 0 : source.length()));
        try {
            // For getdevice list response format.
            // {
            //     "deviceNameList":[...],
            //     "deviceIDList":[...],
            //     "deviceStateList":[...],
            // }
            JSONObject jsonObject = new JSONObject(source);
            // A key that is present but not an array leaves the empty default list. optString and
            // optInt coerce each element, so a state list ["3","x"] reads back as [3, 0].
            if (jsonObject.has("deviceNameList")) {
                JSONArray deviceNameJSONArray = jsonObject.optJSONArray("deviceNameList");
                if (deviceNameJSONArray != null) {
                    deviceNames = new ArrayList<String>();
                    for (int i = 0; i < deviceNameJSONArray.length(); i++) {
                        deviceNames.add(deviceNameJSONArray.optString(i));
                    }
                }
            }
            if (jsonObject.has("deviceIDList")) {
                JSONArray deviceIDJSONArray = jsonObject.optJSONArray("deviceIDList");
                if (deviceIDJSONArray != null) {
                    deviceIds = new ArrayList<String>();
                    for (int i = 0; i < deviceIDJSONArray.length(); i++) {
                        deviceIds.add(deviceIDJSONArray.optString(i));
                    }
                }
            }
            if (jsonObject.has("deviceStateList")) {
                JSONArray deviceStateJSONArray = jsonObject.optJSONArray("deviceStateList");
                if (deviceStateJSONArray != null) {
                    deviceStates = new ArrayList<Integer>();
                    for (int i = 0; i < deviceStateJSONArray.length(); i++) {
                        deviceStates.add(deviceStateJSONArray.optInt(i));
                    }
                }
            }
            // Missing numeric keys read as 0 and missing strings as "". JSONObject.put drops a key
            // whose value is null, so a null resultText written out comes back as "", not null.
            statusCode = jsonObject.optInt("statusCode");
            resultCode = jsonObject.optInt("resultCode");
            errMsg = jsonObject.optInt("ErrMsg");
            accountName = jsonObject.optString("accountName");
            isLogin = jsonObject.optInt("isLogin");
            resultText = jsonObject.optString("resultText");
            accountType = jsonObject.optString("accountType");
            authTokenType = jsonObject.optString("authTokenType");
            accountName = jsonObject.optString("accountName");
            autosyncState = jsonObject.optInt("autosyncState", -1);
            firstFetch = jsonObject.optInt("firstFetch");
            token = jsonObject.optString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No file descriptors are written, so there are no content flags.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null list adds no key, and the reader then keeps its empty default.
            if (deviceNames != null) {
                JSONArray deviceNameArray = new JSONArray();
                for (int i = 0; i < deviceNames.size(); i++) {
                    deviceNameArray.put(deviceNames.get(i));
                }
                jsonObject.put("deviceNameList", deviceNameArray);
            }
            if (deviceIds != null) {
                JSONArray deviceIDArray = new JSONArray();
                for (int i = 0; i < deviceIds.size(); i++) {
                    deviceIDArray.put(deviceIds.get(i));
                }
                jsonObject.put("deviceIDList", deviceIDArray);
            }
            if (deviceStates != null) {
                JSONArray deviceStateArray = new JSONArray();
                for (int i = 0; i < deviceStates.size(); i++) {
                    deviceStateArray.put(deviceStates.get(i));
                }
                jsonObject.put("deviceStateList", deviceStateArray);
            }
            jsonObject.put("statusCode", statusCode);
            jsonObject.put("resultCode", resultCode);
            jsonObject.put("ErrMsg", errMsg);
            jsonObject.put("isLogin", isLogin);
            jsonObject.put("resultText", resultText);
            jsonObject.put("accountType", accountType);
            jsonObject.put("authTokenType", authTokenType);
            jsonObject.put("accountName", accountName);
            jsonObject.put("autosyncState", autosyncState);
            jsonObject.put("firstFetch", firstFetch);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Robin", "RequestModel, JSONException: " + e.toString());
        }
        // The whole object travels as this one string; nothing else goes into the parcel, which
        // matches the constructor reading exactly one string.
        dest.writeString(jsonObject.toString());
    }

    /**
     * The Parcelable framework looks up this field by the exact name CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<ResponseModel> CREATOR = new ResponseModelCreator();
}
