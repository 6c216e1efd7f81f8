/*
 * Service side of the account helper protocol; a subclass supplies the AccountHelper methods.
 * onTransact checks each transaction's interface token and reads the arguments in the order
 * AccountHelperProxy wrote them. It then calls the matching method and writes a no-exception
 * marker followed by any result. The transaction codes and argument order form the contract shared
 * with the proxy.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract class AccountHelperStub extends Binder implements AccountHelper {

	public AccountHelperStub() {
		// Registers this object under DESCRIPTOR so queryLocalInterface in asInterface can find it
		// within the same process.
		this.attachInterface(this, DESCRIPTOR);
	}

	final static String DESCRIPTOR = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper";

	/**
	 * Codes run consecutively from FIRST_CALL_TRANSACTION (+0 to +8). Renumbering any of them
	 * breaks clients whose proxy still sends the old value.
	 */
	static final int TRANSACTION_isAccountAvailable = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_getAuthToken = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_addAccount = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_getAuthTokenForType = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_removeAccountTokens = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_confirmCredentials = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_addAccountForType = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_getAccountNames = IBinder.FIRST_CALL_TRANSACTION + 8;

	/**
	 * Cast binder to interface
	 */
	public static AccountHelper asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}

		// A non-null local interface means the caller shares this process, so calls reach the
		// object directly with no parceling.
		IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
		if (iin != null && iin instanceof AccountHelper) {
			return (AccountHelper) iin;
		}
		return new AccountHelperProxy(binder);
	}

	/**
	 * Cast binder to blank IBinder
	 */
	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_getAccountNames: {
			// enforceInterface checks the token the proxy wrote first and throws SecurityException
			// when it names another interface.
			data.enforceInterface(DESCRIPTOR);
			List<String> accountNames = getAccountNames();
			// The marker precedes the list because the proxy calls readException before
			// createStringArrayList.
			reply.writeNoException();
			reply.writeStringList(accountNames);
			return true;
		}
		case TRANSACTION_isAccountAvailable: {
			data.enforceInterface(DESCRIPTOR);
			String accountName = data.readString();
			boolean result = isAccountAvailable(accountName);
			reply.writeNoException();
			// The proxy decodes this as nonzero means true.
			reply.writeInt((result ? 1 : 0));
			return true;
		}
		case TRANSACTION_getAuthToken: {
			data.enforceInterface(DESCRIPTOR);
			String accountName = data.readString();
			String type = data.readString();
			// A null binder yields a null callback; a binder from another process becomes an
			// AccountCallbackProxy.
			AccountCallback callback = AccountCallbackStub.asInterface(data.readStrongBinder());
			getAuthToken(accountName, type, callback);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_addAccount: {
			data.enforceInterface(DESCRIPTOR);
			String type = data.readString();
			String accountType = data.readString();
			AccountCallback callback = AccountCallbackStub.asInterface(data.readStrongBinder());
			addAccount(type, accountType, callback);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getAuthTokenForType: {
			data.enforceInterface(DESCRIPTOR);
			String accountName = data.readString();
			String accountType = data.readString();
			String tokenType = data.readString();
			AccountCallback callback = AccountCallbackStub.asInterface(data.readStrongBinder());
			getAuthTokenForType(accountName, accountType, tokenType, callback);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_removeAccountTokens: {
			data.enforceInterface(DESCRIPTOR);
			String accountName = data.readString();
			String type = data.readString();
			// Only two strings are read for this code, matching the proxy, which sends no
			// callback.
			removeAccountTokens(accountName, type);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_confirmCredentials: {
			data.enforceInterface(DESCRIPTOR);
			String accountName = data.readString();
			String accountType = data.readString();
			AccountCallback callback = AccountCallbackStub.asInterface(data.readStrongBinder());
			confirmCredentials(accountName, accountType, callback);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_addAccountForType: {
			data.enforceInterface(DESCRIPTOR);
			String accountType = data.readString();
			String accountName = data.readString();
			String tokenType = data.readString();
			AccountCallback callback = AccountCallbackStub.asInterface(data.readStrongBinder());
			addAccountForType(accountType, accountName, tokenType, callback);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_registerCallback: {
			data.enforceInterface(DESCRIPTOR);
			AccountCallback callback = AccountCallbackStub.asInterface(data.readStrongBinder());
			registerCallback(callback);
			reply.writeNoException();
			return true;
		}
		}
		// Codes not handled above, including system ones such as dump requests, go to Binder's
		// default handling.
		return super.onTransact(code, data, reply, flags);
	}

}
