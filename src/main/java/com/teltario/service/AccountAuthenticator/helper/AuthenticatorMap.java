/*
 * Static table mapping account-type strings to the class names of login activities, filled once
 * when the class loads. Also holds two shared key strings.
 */
package com.teltario.service.AccountAuthenticator.helper;

import java.util.HashMap;

public class AuthenticatorMap {
	
	public static String replyToKey = "asus_account_messenger_replyTo";
	public static String whatKey = "asus_account_msg_what";

	/**
	 * get returns null for an account type without an entry. The fields are public and non-final,
	 * so any code in the process can change them.
	 */
	public static HashMap<String, String> accountActivities = new HashMap<String, String>();
	
	static {

		accountActivities.put("com.teltario.account.asusservice",
				"com.teltario.service.asuscloud.ASUSAccountLoginActivity");
		accountActivities.put("com.teltario.account.skydriver",
				"com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity");
		accountActivities.put("com.teltario.account.baidupcs",
				"com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity");
		accountActivities.put("com.teltario.account.aucloud",
				"com.teltario.service.AuCloud.AucAuthenticatorActivity");
		accountActivities.put("com.teltario.account.ydcloud",
				"com.teltario.service.yandex.YandexAuthenticatorActivity");
	}
}
