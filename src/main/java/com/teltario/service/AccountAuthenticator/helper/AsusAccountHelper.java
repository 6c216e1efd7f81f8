/*
 * Holds string keys for intent extras and message results, and a static table from account type to
 * the fully qualified class name of its authenticator activity. The table is filled once when the
 * class loads. A type with no entry gives null from get.
 */
package com.teltario.service.AccountAuthenticator.helper;

import java.util.HashMap;

public class AsusAccountHelper {
	//Intent's extra key of messenger.
	public static String KEY_MESSENGER_REPLYTO = "asus_account_messenger_replyTo";

	//Msg of message's result
	public static String KEY_MSG_WHAT = "asus_account_msg_what";

	//mapping table of accountType and authenticatorActivity
	public static HashMap<String,String> sAccountTypeAuthenticator = new HashMap<String ,String>();
	static{
		sAccountTypeAuthenticator.put("com.teltario.account.asusservice","com.teltario.service.asuscloud.ASUSAccountLoginActivity");
		sAccountTypeAuthenticator.put("com.teltario.account.skydriver","com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity");
		sAccountTypeAuthenticator.put("com.teltario.account.baidupcs","com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity");
		sAccountTypeAuthenticator.put("com.teltario.account.aucloud","com.teltario.service.AuCloud.AucAuthenticatorActivity");
		sAccountTypeAuthenticator.put("com.teltario.account.ydcloud","com.teltario.service.yandex.YandexAuthenticatorActivity");
	}
}
