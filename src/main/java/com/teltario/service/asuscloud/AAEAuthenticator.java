/*
 * Builds a device identifier when constructed, then runs account registration, account login and
 * authentication through static client helpers and returns each outcome in a Bundle. The
 * constructor hashes the phone's device ID, or a Wi-Fi MAC address when that is unavailable, and
 * records the Wi-Fi IP address. AAEAuthentication reuses a service-area URL cached in shared
 * preferences, or looks one up when none is cached, and logs in against it. On success it caches
 * the URL and packs tickets, server lists, a password hash and the SSO flag into one
 * "@@"-delimited token string.
 */
package com.teltario.service.asuscloud;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltario.service.asuscloud.client.AAEGetServiceArea;
import com.teltario.service.asuscloud.client.AAERegisteService;
import com.teltario.service.asuscloud.client.DeviceCipher;
import com.teltario.service.asuscloud.client.ASUSAccountLoginService;
import com.teltario.service.asuscloud.client.ASUSWebStorage;
import com.teltario.service.asuscloud.client.AaeLoginClient;
import com.teltario.service.asuscloud.client.ClientInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AAEAuthenticator {
	
	private Context mContext;
    private String mstrServerAreaURL = null;
    private String mstrCUSID = null;
    private String mstrDeviceID = null;
    private String mstrDeviceTicket = null;
    private String mstrUserTicket = null;

    /**
     * Sent with every login; the constructor always leaves it non-null because of the MAC
     * fallback.
     */
    private String mUniqueID_MD5 = null;

    /**
     * Set from the last successful login, these counts bound the loops that read the matching
     * arrays below. Because they are static, every instance shares them.
     */
    private static  int mSIPCount=0;
    private static  int mStunCount=0;
    private static  int mTurnCount=0;

    private String[] mSIPServer = null;
    private String[]  mStunServer = null;
    private String[]  mTurnServer = null;

    private String mSSOFlag = null;
    /**
     * Dotted IPv4 address of the current Wi-Fi connection, sent in the registration payload; it
     * stays null when no connection info is returned.
     */
    private String ipAddress = null;

    public AAEAuthenticator(Context context) {
    	mContext = context;
        String uniqueID = null;
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The device ID is read only when READ_PHONE_STATE is granted; otherwise uniqueID stays
        // null and the MAC fallback below runs.
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (tm != null) {
                uniqueID = tm.getDeviceId();
            }
        }

        if (uniqueID != null) {
            mUniqueID_MD5 = DeviceCipher.md5Hex(uniqueID);
        }

        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wif = wm.getConnectionInfo();
        if (ipAddress == null && wif != null) {
             ipAddress = intToIp(wif.getIpAddress());
        }
        if (mUniqueID_MD5 == null) {
            Log.d("AAEAuthenticator", "no imei");
            // try to get MAC address if IMEI does not exist
            String macAddress = null;
            if (wif != null) {
                macAddress = wif.getMacAddress();
            }
            if (macAddress == null) {
                // hard code mac address for test
                Log.d("AAEAuthenticator", "no mac address");
                // A fixed address keeps the identifier non-null when neither a device ID nor a MAC
                // address is available.
                macAddress = "04:16:65:22:51:20";
            } else {
                Log.d("AAEAuthenticator", "get MAC address");
            }
            mUniqueID_MD5 = DeviceCipher.md5Hex(macAddress);
        }
    }
    private String intToIp(int i) {
        String addressStr = null;    
        addressStr = ( i & 0xFF)               + "." +     
        ( ( i >> 8 ) & 0xFF)        + "." +     
        ( ( i >> 16 ) & 0xFF)      + "."  +    
        ( ( i >> 24 ) & 0xFF );     
        return addressStr; 
        

    } 

    /**
     * Puts the user fields into ParaJson, runs AAERegisteService, and returns its status under
     * RegistResult; the status description is added only when the status is 0.
     */
    public Bundle AAERegiste(String strName,  String strPWD, String strCR)  {
        Bundle result = new Bundle();
        Map<String, String> m = new HashMap<String, String>();
        
        m.put("AppID", "YOUR_APP_ID");
        m.put("AppKey", "YOUR_APP_KEY");
        m.put("ApiID", "w000000012");

        JSONObject tokens = new JSONObject();
        try {
            tokens.put("login", strName);
            tokens.put("passwd", strPWD);
            tokens.put("country", strCR);
            tokens.put("ip", ipAddress);
            tokens.put("sso_flag", "0,1");
            tokens.put("provision", ClientInfo.buildEncryptedClientInfo(mContext));
            tokens.put("client_sid", ASUSWebStorage.SID);
            tokens.put("sn",  Build.SERIAL);
            
        } catch (JSONException ex) {
            // There can be no error
            ex.printStackTrace();
            // Returns the Bundle empty, with no RegistResult key.
            return result;
        }
        
        m.put("ParaJson", tokens.toString());

        AAERegisteService.fnStart(m);
        int status = AAERegisteService.fnIsSuccess();
        result.putInt("RegistResult", status);
        if( status == 0) {
        	String  returnData  = AAERegisteService.fneGetRegistStatusDesc();
        	result.putString("RegistReturn", returnData);
        }
        return result;
    }

    /**
     * Works like AAERegiste but calls the login service, and it reuses the same RegistResult and
     * RegistReturn keys.
     */
    public Bundle ASUSAccountLogin(String strName,  String strPWD){
    	Bundle result = new Bundle();
        Map<String, String> m = new HashMap<String, String>();
        
        m.put("AppID", "YOUR_APP_ID");
        m.put("AppKey", "YOUR_APP_KEY");
        m.put("ApiID", "w000000011");

        JSONObject tokens = new JSONObject();
        try {
        	tokens.put("login", strName);
            tokens.put("passwd", strPWD);
            tokens.put("sn",  Build.SERIAL);
            
        } catch (JSONException ex) {
            // There can be no error
            ex.printStackTrace();
            return result;
        }catch(Exception e){
        	e.printStackTrace();
        	return result;
        }
        m.put("ParaJson", tokens.toString());

        ASUSAccountLoginService.fnStart(m);
        int status = ASUSAccountLoginService.fnIsSuccess();
        result.putInt("RegistResult", status);
        if( status == 0) {
        	String  returnData  = ASUSAccountLoginService.fneGetLoginStatusDesc();
        	result.putString("RegistReturn", returnData);
        }
        return result;
    }
    
   /**
    * authenticationType is used only when the method calls itself to retry.
    */
   public Bundle AAEAuthentication(String strName,  String strPWD, int authenticationType) {
    	
        Bundle result = new Bundle();
        SharedPreferences accountPref = mContext.getSharedPreferences("pref.asus.account.authenticator", Context.MODE_PRIVATE);
        mstrServerAreaURL = accountPref.getString("ServerArea", null);
        // No cached area, so one is looked up with the user's credentials before login.
        if(mstrServerAreaURL == null){
        	Log.d("AAEAuthenticator", "no available service area, get service area again...");
            AAEGetServiceArea.fnStart(strName, strPWD);
            int status = AAEGetServiceArea.fnIsSuccess();
            if( status != 0) {
                result.putInt("errorCode", status);
                result.putString("ssoflag", null);
                // Failure token layout is "@@" + MD5 of the lowercased password + "@@error@@0",
                // and the lookup status goes under errorCode.
                String tokenString = "@@" + DeviceCipher.md5Hex(strPWD.toLowerCase()) + "@@error@@0";
                result.putString("com.teltario.asusservice.aae", tokenString);
                return result;
            }

            mstrServerAreaURL = AAEGetServiceArea.fneGetServerAreaURL();
            if(mstrServerAreaURL == null) {
                Log.e("AAEAuthenticator", "======= Error!! Failed to get Service Area URL. =======");
                // The lookup reported success but gave no URL, so only errorCode 10 is returned,
                // without a token.
                result.putInt("errorCode", 10);
                return result;
            }
            // Only a freshly looked-up host gets the prefix; the cached value already carries it.
            mstrServerAreaURL = "https://" + mstrServerAreaURL ;
        }

        AaeLoginClient.login(mstrServerAreaURL, mUniqueID_MD5, strName, strPWD);
        int status = AaeLoginClient.getStatusCode();
        // Status 2 with a cached area clears the cache and retries once with a fresh lookup. On
        // the retry the preference is null, so another status 2 goes to the error branch instead
        // of recursing again.
        if((2 == status) && (accountPref.getString("ServerArea", null) != null)){
        	accountPref = mContext.getSharedPreferences("pref.asus.account.authenticator", Context.MODE_PRIVATE);
        	Editor accountEditor = accountPref.edit();
        	accountEditor.putString("ServerArea", null);
        	accountEditor.commit();
        	result = this.AAEAuthentication(strName, strPWD, authenticationType);
        } else if(status != 0) {
            result.putInt("errorCode", status);
            result.putString("ssoflag", null);
            String tokenString = "@@" + DeviceCipher.md5Hex(strPWD.toLowerCase()) + "@@error@@0";
            result.putString("com.teltario.asusservice.aae", tokenString);
        }else {
             
             
             // write the serverarea url to prefs when login succeeded
             accountPref = mContext.getSharedPreferences("pref.asus.account.authenticator", Context.MODE_PRIVATE);
             Editor accountEditor = accountPref.edit();
             // The URL is cached only after a successful login, so a failed lookup result is never
             // stored.
             accountEditor.putString("ServerArea", mstrServerAreaURL);
             accountEditor.commit();
            
             mstrCUSID = AaeLoginClient.getCusId();
             mstrDeviceID = AaeLoginClient.getDeviceId();
             mstrDeviceTicket = AaeLoginClient.getDeviceTicket();
             mstrUserTicket = AaeLoginClient.getUserTicket();

             // The counts must be read before the loops below, which index the arrays up to them.
             mSIPCount = AaeLoginClient.getRelayCount();
             mStunCount = AaeLoginClient.getStunCount();
             mTurnCount = AaeLoginClient.getTurnCount();

             mSIPServer = AaeLoginClient.getRelayInfos();
             mStunServer = AaeLoginClient.getStunInfos();
             mTurnServer = AaeLoginClient.getTurnInfos();

             // With relay, STUN and TURN counts 1, 1 and 0, the token becomes
             // url@@cusId@@deviceId@@deviceTicket@@userTicket@@1@@1@@0@@relay0@@stun0@@passwordHash@@ssoFlag.
             String[] temp =  { mstrCUSID, mstrDeviceID, mstrDeviceTicket, mstrUserTicket, String.valueOf(mSIPCount), String.valueOf(mStunCount), String.valueOf(mTurnCount)};
             StringBuilder tokenStringBuilder = new StringBuilder(mstrServerAreaURL);
             for( int i= 0; i < temp.length; i++) {
                 tokenStringBuilder.append("@@" ).append(temp[i]);
             }   

             for( int i=0; i < mSIPCount; i++) {
                 tokenStringBuilder.append("@@" ).append(mSIPServer[i]);
             }

             for( int i=0; i < mStunCount; i++) {
                 tokenStringBuilder.append("@@" ).append(mStunServer[i]);
             }

             for( int i=0; i < mTurnCount; i++) {
                 tokenStringBuilder.append( "@@").append(mTurnServer[i]);
             }
           
            //add the hash value of account password into account manager
             tokenStringBuilder.append("@@" ).append(DeviceCipher.md5Hex(strPWD.toLowerCase()));

             mSSOFlag = AaeLoginClient.getSsoFlag();
             //add the sso flag value into account manager
             tokenStringBuilder.append( "@@").append( mSSOFlag);
             String tokenString = tokenStringBuilder.toString();

             //add SSO flag to bundle
             result.putString("ssoflag", mSSOFlag);
             
            // "authAccount" and "accountType" are the values of AccountManager's KEY_ACCOUNT_NAME
            // and KEY_ACCOUNT_TYPE constants.
            result.putString("authAccount", strName);//Use full account name(Include @).
            result.putString("accountType", "com.teltario.account.asusservice");
             result.putString("com.teltario.asusservice.aae", tokenString);
        }
        return result; 

    }
   
}
