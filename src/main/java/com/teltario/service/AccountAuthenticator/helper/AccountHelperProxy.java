/*
 * Client side of the account helper protocol, used by AccountHelperStub.asInterface for binders
 * from other processes. Each method writes the interface token and its arguments into a pooled
 * parcel and makes a blocking transaction with the matching stub code. It then rethrows any remote
 * exception and recycles both parcels in finally. Arguments travel by position, so the write order
 * here must stay the read order in AccountHelperStub.onTransact.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

class AccountHelperProxy implements AccountHelper {

	private IBinder remote;

	AccountHelperProxy(IBinder remote) {
		this.remote = remote;
	}

	public boolean isAccountAvailable(String accountName) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(AccountHelperStub.DESCRIPTOR);
			_data.writeString(accountName);
			remote.transact(AccountHelperStub.TRANSACTION_isAccountAvailable, _data, _reply, 0);
			// readException has to come first: the stub writes its no-exception marker before the
			// result, and a remote failure is rethrown here instead of being misread as the
			// boolean.
			_reply.readException();
			// The stub sends the boolean as 1 or 0, so any nonzero int counts as true.
			_result = _reply.readInt() != 0;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public List<String> getAccountNames() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();

		try {
			_data.writeInterfaceToken(AccountHelperStub.DESCRIPTOR);
			remote.transact(AccountHelperStub.TRANSACTION_getAccountNames, _data, _reply, 0);
			_reply.readException();
			// Pairs with writeStringList in the stub; a null list written there comes back as null
			// here.
			List<String> _result = _reply.createStringArrayList();
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}

	}

	@Override
	public void getAuthToken(String accountName, String tokenType, AccountCallback callback) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AccountHelperStub.DESCRIPTOR);
			_data.writeString(accountName);
			_data.writeString(tokenType);
			// A null callback goes out as a null binder, which the stub's
			// AccountCallbackStub.asInterface turns back into null.
			_data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
			remote.transact(AccountHelperStub.TRANSACTION_getAuthToken, _data, _reply, 0);
			_reply.readException();

		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * The first string written here is read first by the stub and passed as the first argument of
	 * its addAccount, so both sides must keep this order.
	 */
	@Override
	public void addAccount(String accountType, String tokenType, AccountCallback callback) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AccountHelperStub.DESCRIPTOR);
			_data.writeString(accountType);
			_data.writeString(tokenType);
			_data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
			remote.transact(AccountHelperStub.TRANSACTION_addAccount, _data, _reply, 0);
			_reply.readException();

		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void getAuthTokenForType(String accountName, String accountType, String tokenType, AccountCallback callback)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AccountHelperStub.DESCRIPTOR);
			_data.writeString(accountName);
			_data.writeString(accountType);
			_data.writeString(tokenType);
			_data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
			remote.transact(AccountHelperStub.TRANSACTION_getAuthTokenForType, _data, _reply, 0);
			_reply.readException();

		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void removeAccountTokens(String accountName, String tokenType) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AccountHelperStub.DESCRIPTOR);
			_data.writeString(accountName);
			_data.writeString(tokenType);
			// No callback travels with this call; the reply carries only success or a remote
			// exception.
			remote.transact(AccountHelperStub.TRANSACTION_removeAccountTokens, _data, _reply, 0);
			_reply.readException();

		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void confirmCredentials(String accountName, String accountType, AccountCallback callback)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AccountHelperStub.DESCRIPTOR);
			_data.writeString(accountName);
			_data.writeString(accountType);
			_data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
			remote.transact(AccountHelperStub.TRANSACTION_confirmCredentials, _data, _reply, 0);
			_reply.readException();

		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	/**
	 * Three strings then the callback binder, in the exact order the TRANSACTION_addAccountForType
	 * case reads them.
	 */
	@Override
	public void addAccountForType(String accountType, String accountName, String tokenType, AccountCallback callback)
			throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AccountHelperStub.DESCRIPTOR);
			_data.writeString(accountType);
			_data.writeString(accountName);
			_data.writeString(tokenType);
			_data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
			remote.transact(AccountHelperStub.TRANSACTION_addAccountForType, _data, _reply, 0);
			_reply.readException();

		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void registerCallback(AccountCallback callback) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(AccountHelperStub.DESCRIPTOR);
			// Only the binder is sent; the service gets it back through
			// AccountCallbackStub.asInterface as an object it can call across processes.
			_data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
			remote.transact(AccountHelperStub.TRANSACTION_registerCallback, _data, _reply, 0);
			_reply.readException();

		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public IBinder asBinder() {
		// Returns the remote binder itself, so handing this proxy across processes again refers to
		// the same service object.
		return remote;
	}

}
