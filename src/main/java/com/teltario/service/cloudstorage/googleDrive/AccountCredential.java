/*
 * Holds an account name paired with a token string, and lets callers test whether a given token
 * equals the stored one.
 */
package com.teltario.service.cloudstorage.googleDrive;

class AccountCredential {

	final GoogleDriveService service;
	private String token, accountName;
	
	public AccountCredential(GoogleDriveService googleDriveService, String p_account, String p_token) {
		service = googleDriveService;
		accountName = p_account;
		token = p_token;
	}
	
	public String getAccountName() {
		return accountName;
	}
	
	public boolean matchesToken(String p_token) {
		return token.equals(p_token);
	}
}
