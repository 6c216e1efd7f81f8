/*
 * Mutable result of CloudTokenTask.queryToken; fields stay null when no token row matched.
 */
package com.teltario.service.AccountAuthenticator.helper;

public class TokenRecord {
	public String accountName;
	public String accountType;
	public String authToken;
}
