/*
 * A hand-written Binder interface for asking across processes for a window's x, y, width, height
 * and two placement flags. Stub is the server side: a subclass implements the six getters, and
 * onTransact dispatches on the transaction code, checks the interface token, writes a no-exception
 * header and then the result. asInterface gives callers the Stub itself when it lives in the same
 * process, otherwise a Proxy that packs each call into a Parcel, sends it and reads the reply in
 * the same order. The transaction codes and the order of writes and reads must match on both
 * sides.
 */
package com.teltario.airwindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAirWindowService extends IInterface {

    public int getX() throws RemoteException;

    public int getY() throws RemoteException;

    public int getWidth() throws RemoteException;

    public int getHeight() throws RemoteException;

    public boolean atRight() throws RemoteException;

    public boolean atBottom() throws RemoteException;

    public abstract static class Stub extends Binder implements
            IAirWindowService {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface,
         * which throws SecurityException on a mismatch.
         */
        private static final String DESCRIPTOR = "com.teltario.airwindow.IAirWindowService";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION; the Stub and the Proxy share these
         * constants, so both sides agree on each code.
         */
        static final int TRANSACTION_getX = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getY = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getWidth = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getHeight = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_atRight = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_atBottom = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAirWindowService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder is in this process, so its methods are called
            // directly without parcels.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAirWindowService) {
                return (IAirWindowService) iin;
            }
            return new IAirWindowService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            // Answers a descriptor query from the framework, with no token check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_getX: {
                data.enforceInterface(DESCRIPTOR);
                int _result = this.getX();
                // The no-exception header must come before the result, because the Proxy reads it
                // with readException before readInt.
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_getY: {
                data.enforceInterface(DESCRIPTOR);
                int _result = this.getY();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_getWidth: {
                data.enforceInterface(DESCRIPTOR);
                int _result = this.getWidth();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_getHeight: {
                data.enforceInterface(DESCRIPTOR);
                int _result = this.getHeight();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_atRight: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.atRight();
                reply.writeNoException();
                // Booleans go over the wire as an int, 1 for true and 0 for false.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_atBottom: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.atBottom();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            }
            // Unknown codes go to Binder's default handling, which answers framework codes and
            // returns false otherwise.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAirWindowService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getX() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_getX, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote in place of the
                    // no-exception header.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getY() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getY, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getWidth() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getWidth, _data, _reply,
                            0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getHeight() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHeight, _data, _reply,
                            0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean atRight() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_atRight, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, matching the 1 or 0 the Stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean atBottom() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_atBottom, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
