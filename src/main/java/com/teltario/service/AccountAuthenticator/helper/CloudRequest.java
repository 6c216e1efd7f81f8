/*
 * Package-private holder for one request's account, token and action strings, tied to the
 * CloudsProvider given at construction.
 */
package com.teltario.service.AccountAuthenticator.helper;

public class CloudRequest {

	final CloudsProvider provider;
	String accountType;
	String authenticatorType;
	String action;
	String authToken;
	String authTokenType;
	String requestName;
	String accountName;

	public CloudRequest(CloudsProvider provider) {
		this.provider = provider;
	}
}
