package com.teltario.service.AccountAuthenticator.helper;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * Client interface for callback to events from account mangager service
 */
public interface AccountCallback extends IInterface {

	/**
	 * Reports a result to the caller
	 * 
	 * @param result
	 *            Result of the task
	 */
	public void onResult(Map result) throws RemoteException;

}
