/*
 * Binder IPC contract with a single call, onTokenResult, which passes a Map of token data to
 * another process. Stub is the receiving side: it unpacks incoming transactions and calls the
 * implementation. Proxy is the sending side: it packs the map into a Parcel and sends it.
 * asInterface picks between the local object and a Proxy.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IAsusAccountCallback extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback
{
private static final java.lang.String DESCRIPTOR = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback";
/** Construct the stub at attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback interface,
 * generating a proxy if needed.
 */
public static com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
// In the same process, queryLocalInterface returns the stub itself, so calls go straight to it
// without a Parcel.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback))) {
return ((com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback)iin);
}
return new com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
// Answers the standard descriptor query so the remote side can check which interface it is bound
// to.
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_onTokenResult:
{
// Rejects a Parcel that was not written with this interface's descriptor token.
data.enforceInterface(DESCRIPTOR);
java.util.Map _arg0;
// The map is read with the stub's class loader, so map values must be types that loader can
// rebuild.
_arg0 = data.readHashMap(getClass().getClassLoader());
this.onTokenResult(_arg0);
// Marks a normal return, so the caller's readException finishes without throwing.
reply.writeNoException();
return true;
}
}
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
@Override public void onTokenResult(java.util.Map token) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
// The write order of token and map must match the reads in onTransact.
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeMap(token);
// Flag 0 makes this a two-way call: it blocks until the reply Parcel is filled.
mRemote.transact(Stub.TRANSACTION_onTokenResult, _data, _reply, 0);
_reply.readException();
}
finally {
// Both Parcels come from a pool and are returned in finally, even when transact or readException
// throws.
_reply.recycle();
_data.recycle();
}
}
}
/**
 * Transaction code shared by Proxy and Stub. Both sides must use the same value for the call to
 * reach onTokenResult.
 */
static final int TRANSACTION_onTokenResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
}
public void onTokenResult(java.util.Map token) throws android.os.RemoteException;
}
