package com.teltario.service.yandex;

/**
 * Account, token and OAuth names for the Yandex account flow. Interface fields are implicitly
 * public, static and final.
 */
public interface YandexConstants {

    /**
     * This field has no modifiers, but as an interface field it is still public static final.
     */
    static final String accountName = "Yandex";
    public static final String PARAM_AUTHTOKEN_TYPE = "com.teltario.service.authentication.yd";
    public static final String PARAM_ACCOUNT_TYPE = "com.teltario.account.ydcloud";
	public static final String ACTION_ADD_ACCOUNT = "com.yandex.intent.ADD_ACCOUNT";
    public static final String ACCOUNT_TYPE = "com.yandex";
	/**
     * Account type parameter.
     */
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";

    /**
     * Auth token type parameter.
     */
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";

    /**
     * Account name parameter (for adding new account you can get one from Login screen).
     */
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";

    /**
     * Are we receiving new account credentials or confirming the password of an existing one.
     */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

    /**
     * OAuth client credentials of the application.
     */
    public static final String CLIENT_ID = "YOUR_YANDEX_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_YANDEX_CLIENT_SECRET";
    public static final String KEY_CLIENT_SECRET = "clientSecret";

    /**
     * The URL is a compile-time constant built from CLIENT_ID, so it changes with it.
     * response_type=token requests the OAuth implicit grant.
     */
    public static final String AUTH_URL = "https://oauth.yandex.ru/authorize?response_type=token&client_id="
			+ CLIENT_ID;

}
