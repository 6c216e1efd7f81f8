/*
 * Client half of the result callback. onResult packs the map behind the interface token and sends
 * it as one blocking binder transaction. AccountCallbackStub.onTransact reads that transaction on
 * the other side.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

class AccountCallbackProxy implements AccountCallback {

	private IBinder binder;

	AccountCallbackProxy(IBinder binder) {
		this.binder = binder;
	}

	@Override
	public void onResult(Map result) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {

			_data.writeInterfaceToken(AccountCallbackStub.DESCRIPTOR);
			_data.writeMap(result);
			// Flags 0 waits for the receiver's reply. readException then rethrows any exception
			// the receiver reported.
			binder.transact(AccountCallbackStub.TRANSACTION_result, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}

}
