/*
 * Runs the Dropbox app-to-app login. onResume builds an authenticate intent carrying the app key,
 * a signature derived from the app secret and a random nonce. It starts that intent only if the
 * target app's signing certificate is in the trusted list, and otherwise shows an install prompt.
 * The Dropbox app replies through onNewIntent, where the reply's state must equal the stored
 * nonce. Every path ends in handleAuthResult, which packs a token or a cancel marker into a
 * Bundle, tags it with the caller's callback id, hands it to TokenHelper and finishes. The nonce
 * field tells a first launch apart from a return.
 */
package com.teltario.service.DropboxAuthenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Messenger;

import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.AccountAuthenticator.Styles;
import com.teltario.service.AccountAuthenticator.helper.TokenHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

public class DbxLoginActivity extends Activity {
    /**
     * Dropbox login flow.
     *
     * The activity sends an intent to the official Dropbox app on the device to protect
     * user's credentials. User authenticates in the Dropbox app and Dropbox bounces back
     * to the activity with token key and secret stored in the intent parameters.
     *
     * If the Dropbox app is not found on the device, it prompts to download the app.
     */

    private static final String className = DbxLoginActivity.class.getSimpleName();
    private AccountManager accountManager;
    private Messenger replyMessenger;
    /**
     * Supplied by the caller in the launch extras and copied into every result under
     * key_callback_id.
     */
    private int callbackId;
    private int messageWhat;

    private String appKey;
    private String appSecret;
    /**
     * Null until a request is sent to Dropbox, then holds the state value a reply must echo.
     * handleAuthResult resets it, and onSaveInstanceState keeps it across recreation.
     */
    private String authStateNonce = null;

    /**
     * Compared with Signature.toCharsString() of the installed app's certificates; a match with
     * any entry marks the app as trusted.
     */
    private static final String[] trustedSignatures = new String[] {
    "308202223082018b02044bd207bd300d06092a864886f70d01010405003058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d65796572301e170d3130303432333230343930315a170d3430303431353230343930315a3058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d6579657230819f300d06092a864886f70d010101050003818d0030818902818100ac1595d0ab278a9577f0ca5a14144f96eccde75f5616f36172c562fab0e98c48ad7d64f1091c6cc11ce084a4313d522f899378d312e112a748827545146a779defa7c31d8c00c2ed73135802f6952f59798579859e0214d4e9c0554b53b26032a4d2dfc2f62540d776df2ea70e2a6152945fb53fef5bac5344251595b729d4810203010001300d06092a864886f70d01010405000381810055c425d94d036153203dc0bbeb3516f94563b102fff39c3d4ed91278db24fc4424a244c2e59f03bbfea59404512b8bf74662f2a32e37eafa2ac904c31f99cfc21c9ff375c977c432d3b6ec22776f28767d0f292144884538c3d5669b568e4254e4ed75d9054f75229ac9d4ccd0b7c3c74a34f07b7657083b2aa76225c0c56ffc",
    "308201e53082014ea00302010202044e17e115300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303730393035303331375a170d3431303730313035303331375a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d003081890281810096759fe5abea6a0757039b92adc68d672efa84732c3f959408e12efa264545c61f23141026a6d01eceeeaa13ec7087087e5894a3363da8bf5c69ed93657a6890738a80998e4ca22dc94848f30e2d0e1890000ae2cddf543b20c0c3828deca6c7944b5ecd21a9d18c988b2b3e54517dafbc34b48e801bb1321e0fa49e4d575d7f0203010001300d06092a864886f70d0101050500038181002b6d4b65bcfa6ec7bac97ae6d878064d47b3f9f8da654995b8ef4c385bc4fbfbb7a987f60783ef0348760c0708acd4b7e63f0235c35a4fbcd5ec41b3b4cb295feaa7d5c27fa562a02562b7e1f4776b85147be3e295714986c4a9a07183f48ea09ae4d3ea31b88d0016c65b93526b9c45f2967c3d28dee1aff5a5b29b9c2c8639"};

    /**
     * Hashes the app secret with SHA-1 and formats the 160-bit digest as 40 upper-case hex digits
     * padded with leading zeros. BigInteger(1, ...) treats the digest as positive, so no minus
     * sign appears. Returns an empty string if SHA-1 is unavailable. Needs appSecret set, which
     * onResume does before calling it.
     */
    private String computeConsumerSignature(){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(appSecret.getBytes(), 0, appSecret.length());
            byte[] sha1hash = md.digest();
            String fullHex = String.format("%1$040X", new BigInteger(1, sha1hash));
            // Keeps characters 32 to 39 of the 40, which is the low 32 bits of the digest as 8 hex
            // digits.
            return fullHex.substring(32);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Ends the login. A null intent means cancel or failure; otherwise the intent carries
     * ACCOUNT_NAME, ACCOUNT_TYPE, UID, ACCESS_TOKEN and ACCESS_SECRET as onNewIntent builds them.
     */
    void handleAuthResult(Intent intent) {
    	// Cleared first so that any later onNewIntent or onResume treats incoming data as a cancel
    	// instead of accepting it.
    	authStateNonce = null;
    	Bundle bundleOut = new Bundle();
    	bundleOut.putString("TOKEN_ACTION_COMMAND", "token_action_get");
    	if (intent != null){
	        bundleOut.putString(AccountManager.KEY_ACCOUNT_NAME, intent.getStringExtra("ACCOUNT_NAME"));
	        bundleOut.putString(AccountManager.KEY_ACCOUNT_TYPE, intent.getStringExtra("ACCOUNT_TYPE"));

	        // UID is parsed as a decimal long, so "12345" becomes 12345.
	        AuthToken dbxAuthToken = new AuthToken(Long.parseLong(intent.getStringExtra("UID")),
	                intent.getStringExtra("ACCESS_TOKEN"), 
	                intent.getStringExtra("ACCESS_SECRET"));
	        
	        // The same text form of the token is returned to the caller and written to
	        // preferences.
	        bundleOut.putString(AccountManager.KEY_AUTHTOKEN, dbxAuthToken.toString());

	        // Remember the returned account and token in preferences.
	        SharedPreferences.Editor dbxPrefsEditor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
	        dbxPrefsEditor.putString("dropbox_account", intent.getStringExtra("ACCOUNT_NAME"));
	        dbxPrefsEditor.putString("dropbox_token", dbxAuthToken.toString());
	        // apply() writes asynchronously, so the finish() in deliverResult does not wait on
	        // disk.
	        dbxPrefsEditor.apply();
    	} else {
    		// A cancel result carries no account or token fields, only the command and this
    		// marker.
    		bundleOut.putString("KEY_TOKEN_ACTION_RESULT", 
    				"token_action_result_cancel");
    	}
    	deliverResult(bundleOut);
    }
    
    /**
     * Reached once for each handleAuthResult call. The bundle is dispatched before finish() closes
     * the activity.
     */
    private void deliverResult(Bundle result){
        result.putInt("key_callback_id", callbackId);
        TokenHelper.getInstance(getApplicationContext()).dispatchResult(result);
        finish();
    }
    
    /**
	 * Generate a random nonce
	 */
	private static String generateNonce() {
		// Turns 16 random bytes into 32 lowercase hex characters. The & 0xff stops sign extension,
		// so byte -1 becomes 255 and prints as "ff", not "ffffffff".
		byte bytes[] = new byte[16];
		new SecureRandom().nextBytes(bytes);

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			builder.append(String.format("%02x", bytes[i] & 0xff));
		}

		return builder.toString();
	}
	
	/**
	 * Returns true at the first certificate that equals any trusted entry. A missing package, no
	 * match, or zero or several matching activities give false.
	 */
	private boolean isTrustedDropboxApp(Intent intent) {
		/*
		 * The code checks for two things. One, there can only be one entry point
		 * for intent action named "com.dropbox.android.AUTHENTICATE_V2" and it
		 * should point to the Dropbox app. Two, the signature of the Dropbox
		 * app must be in the list of known signatures. This prevents some test
		 * applications claiming to have the same intent to steal the
		 * credentials from other applications.
		 */
		PackageManager pm = getPackageManager();
		List<ResolveInfo> intentLookup = pm.queryIntentActivities(intent, 0);
		// Fails both when Dropbox is absent and when several handlers answer, and either case
		// sends onResume to the install prompt.
		if (intentLookup == null || 1 != intentLookup.size()) {
			return false;
		}

		ResolveInfo ri = pm.resolveActivity(intent, 0);
		if (ri == null) {
			return false;
		}

		PackageInfo packageInfo;
		try {
			// GET_SIGNATURES makes packageInfo.signatures hold the package's signing certificates.
			packageInfo = pm.getPackageInfo(ri.activityInfo.packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : packageInfo.signatures) {
				for(String sig : trustedSignatures){
					if (sig.equals(signature.toCharsString()))
						return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return false;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TokenHelper.setActivityOrientation(this, false);
        final Intent intent = getIntent();
        if (savedInstanceState == null){
            authStateNonce = null;
        } else {
            authStateNonce = savedInstanceState.getString("authStateNonce");
        }
        Bundle extras = intent.getExtras();
        if (extras == null){
            messageWhat = savedInstanceState.getInt("asus_account_msg_what");
            replyMessenger = (Messenger)savedInstanceState.getParcelable("asus_account_messenger_replyTo");
            callbackId = savedInstanceState.getInt("key_callback_id");
        } else {
            messageWhat = extras.getInt("asus_account_msg_what");
            replyMessenger = (Messenger)extras.getParcelable("asus_account_messenger_replyTo");
            callbackId = extras.getInt("key_callback_id");
        }
        accountManager = AccountManager.get(this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {

    	if (authStateNonce == null) {
    		// ignore calls we receive if nonce is null
			handleAuthResult(null);
	    	return;
    	}
    	
        Intent result = null;
    	if (intent.hasExtra("ACCESS_TOKEN")){
	        // The first Dropbox account on the device supplies the name and type; with none, both
	        // stay null in the result.
	        Account[] accounts = accountManager.getAccountsByType("com.dropbox.android.account");
	        String acessToken = intent.getStringExtra("ACCESS_TOKEN");
	        String accessSecret = intent.getStringExtra("ACCESS_SECRET");
	        String strAccount = null;
	        String strType = null;
	
	        if (accounts != null && accounts.length > 0) {
	            Account account = accounts[0];
	            strAccount = account.name;
	            strType = account.type;
	        }
	        String strUid = intent.getStringExtra("UID");
	        String strState = intent.getStringExtra("AUTH_STATE");
	        if(acessToken == null || acessToken.equals("") 
				|| accessSecret == null || accessSecret.equals("") 
				|| strUid == null || strUid.equals("") 
				|| strState == null || strState.equals(""))
	        	result = null;
	        else if (!authStateNonce.equals(strState)){
	        	// reject the Intent if the nonce doesn't match
	        	handleAuthResult(null);
		    	return;
	        } else {
		        // Repackaged under the keys that handleAuthResult reads.
		        result = new Intent();
		        result.putExtra("ACCOUNT_NAME", strAccount);
		        result.putExtra("ACCOUNT_TYPE", strType);
		        result.putExtra("ACCESS_TOKEN", acessToken);
		        result.putExtra("ACCESS_SECRET", accessSecret);
		        result.putExtra("UID", strUid);
	        }
    	}
    	
        handleAuthResult(result);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Android calls onNewIntent before onResume, so a reply that was already delivered has
		// called finish(); this return stops a second result.
		if (isFinishing()){
			return;
		}

		if(authStateNonce == null)
		{
			final String nonce = generateNonce();
			
			// Loaded here because computeConsumerSignature reads appSecret.
			appKey = getResources().getString(Strings.dropbox_app_key);
			appSecret = getResources().getString(Strings.dropbox_app_secret);
			
			final Intent intent = new Intent();
			
			intent.setPackage("com.dropbox.android");
			intent.setAction("com.dropbox.android.AUTHENTICATE_V2");
			intent.putExtra("CONSUMER_KEY", appKey);
			intent.putExtra("CONSUMER_SIG", computeConsumerSignature());
			intent.putExtra("CALLING_PACKAGE", getPackageName());
			intent.putExtra("CALLING_CLASS", getClass().getName());
			intent.putExtra("AUTH_STATE", nonce);
			// Start the Dropbox app in a fresh task kept out of the recents list.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			// If the check fails the intent is never sent, and each of the dialog's three
			// listeners ends the login through handleAuthResult.
			if(isTrustedDropboxApp(intent))
				startActivity(intent);
			else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this, 
						Styles.ASUSAccount_AlertDailogStyle);
				alert.setTitle(Strings.dbx_install_title);
				alert.setMessage(Strings.dbx_install_contnet);
				
				alert.setNegativeButton(Strings.cancel, new NegativeClickListener(this));
				alert.setOnCancelListener(new CancelListener(this));
				alert.setPositiveButton(Strings.confirm_ok, new MarketClickListener(this));
				alert.create().show();
			}
			// Set on both branches, so the next onResume without a reply cancels instead of
			// launching again.
			authStateNonce = nonce;
		} else {
			handleAuthResult(null);
		}
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
       if (outState != null) {
           super.onSaveInstanceState(outState);
           outState.putInt("asus_account_msg_what", messageWhat);
           outState.putParcelable("asus_account_messenger_replyTo", replyMessenger);
           outState.putInt("key_callback_id", callbackId);
           outState.putString("authStateNonce", authStateNonce);
       }
    }
}
