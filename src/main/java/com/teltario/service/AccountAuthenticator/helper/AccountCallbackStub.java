/*
 * Receiving half of the result callback. Subclasses implement onResult, and onTransact turns each
 * incoming result transaction back into a call to it. asInterface returns the local object when
 * the binder lives in this process and wraps other binders in AccountCallbackProxy.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public abstract class AccountCallbackStub extends Binder implements AccountCallback {

	static final String DESCRIPTOR = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback";
	static final int TRANSACTION_result = IBinder.FIRST_CALL_TRANSACTION;

	public AccountCallbackStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast binder to interface
	 */
	public static com.teltario.service.AccountAuthenticator.helper.AccountCallback asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}

		// queryLocalInterface finds an object only when the constructor's attachInterface
		// registered it in this process, so in-process callers skip parceling.
		IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
		if (iin != null && iin instanceof com.teltario.service.AccountAuthenticator.helper.AccountCallback) {
			return (com.teltario.service.AccountAuthenticator.helper.AccountCallback) iin;
		}
		return new AccountCallbackProxy(binder);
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
		case TRANSACTION_result: {
			data.enforceInterface(DESCRIPTOR);
			// Rebuilds the map the proxy wrote with writeMap, using this class's loader for any
			// parcelable values.
			Map result = data.readHashMap(getClass().getClassLoader());
			onResult(result);
			reply.writeNoException();
			return true;
		}
		}
		return super.onTransact(code, data, reply, flags);
	}

}
