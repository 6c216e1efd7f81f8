package com.teltario.service.AccountAuthenticator.helper;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Client interface to talk to account manager service
 */
public interface AccountHelper extends IInterface {
	/**
	 * Checks if an account is available
	 * 
	 * @param accountName
	 *            Name of the account
	 * @return Boolean flag indicating if account is available
	 */
	public boolean isAccountAvailable(String accountName) throws RemoteException;

	/**
	 * Gets account names
	 * 
	 * @return A list of account names
	 */
	public List<String> getAccountNames() throws RemoteException;

	/**
	 * Gets an auth token for the specified account and auth token type
	 * 
	 * @param accountName
	 *            Name of the account
	 * @param tokenType
	 *            Type of the auth token
	 */
	public void getAuthToken(String accountName, String tokenType, AccountCallback callback) throws RemoteException;

	/**
	 * Gets an auth token for the specified account and auth token type
	 * 
	 * @param accountName
	 *            Name of the account
	 * @param accountType
	 *            Type of the account
	 * @param tokenType
	 *            Type of the auth token
	 */
	public void getAuthTokenForType(String accountName, String accountType, String tokenType, AccountCallback callback)
			throws RemoteException;

	/**
	 * Requests adding an account
	 * 
	 * @param callback
	 *            Callback to report to callers
	 */
	public void addAccount(String tokenTypes, String accountType, AccountCallback callback)
			throws RemoteException;

	/**
	 * Requests adding an account
	 * 
	 * @param callback
	 *            Callback to report to caller
	 */
	public void addAccountForType(String tokenTypes, String accountType, String requiredFeatures, AccountCallback callback)
			throws RemoteException;

	/**
	 * Confirms credentials for specified account
	 * 
	 * @param accountName
	 *            Name of the account
	 * @param accountType
	 *            Type of the account
	 * @param callback
	 *            Callback to report result of confirming credentials
	 */
	public void confirmCredentials(String accountName, String accountType, AccountCallback callback)
			throws RemoteException;

	/**
	 * Registers callback to report account and token updates
	 * 
	 * @param callback
	 *            Callback interface callers can register
	 */
	public void registerCallback(AccountCallback callback) throws RemoteException;

	public void removeAccountTokens(String accountType, String authTokenType) throws RemoteException;
}
