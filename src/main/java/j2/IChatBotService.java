/*
 * Defines the Binder interface through which a client drives a model service, with a Stub that
 * unpacks calls on the service side and a Proxy that packs them on the client side. Unlike the
 * callback interface, every call here waits for a reply: the Stub writes a no-exception marker
 * and, for the three boolean queries, an int result. acquireModel passes the client's
 * IChatBotCallback as a binder, and each other call carries a session id and token first.
 */
package j2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The chat bot app's model service, bound over AIDL: a client acquires a model for its session key,
 * submits text to summarise under the session id and token that onGetModel hands back, and may ask
 * whether an interrupted session can be resumed, resume or cancel it, and release the model.
 */
public interface IChatBotService extends IInterface {
    String DESCRIPTOR = "j2.IChatBotService";

    void acquireModel(long startTime, String sessionKey, String modelName, IChatBotCallback callback) throws RemoteException;

    void release(long sessionId, String token) throws RemoteException;

    void submitText(long sessionId, String token, String text, int type, String language, String priority) throws RemoteException;

    boolean isResumable(long sessionId, String token) throws RemoteException;

    boolean resumeSession(long sessionId, String token) throws RemoteException;

    boolean cancelSession(long sessionId, String token) throws RemoteException;

    abstract class Stub extends Binder implements IChatBotService {
        /**
         * Codes run consecutively; onTransact's range check ends at cancelSession and its default
         * branch covers isResumable, resumeSession and cancelSession, so a new code needs a case
         * of its own.
         */
        static final int TRANSACTION_acquireModel = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_submitText = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isResumable = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_resumeSession = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_cancelSession = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IChatBotService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IChatBotService) {
                return (IChatBotService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range go to Binder's own handling before the interface token is
            // checked.
            if (code < TRANSACTION_acquireModel || code > TRANSACTION_cancelSession) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_acquireModel: {
                    long startTime = data.readLong();
                    String sessionKey = data.readString();
                    String modelName = data.readString();
                    // The callback arrives as a strong binder and is wrapped by
                    // IChatBotCallback.Stub.asInterface, giving the local object in-process, a
                    // Proxy across processes, or null when the client passed none.
                    acquireModel(startTime, sessionKey, modelName, IChatBotCallback.Stub.asInterface(data.readStrongBinder()));
                    // writeNoException comes first in every reply, since Proxy.call runs
                    // readException before any result is read.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release:
                    release(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_submitText: {
                    long sessionId = data.readLong();
                    String token = data.readString();
                    String text = data.readString();
                    int type = data.readInt();
                    String language = data.readString();
                    submitText(sessionId, token, text, type, language, data.readString());
                    reply.writeNoException();
                    return true;
                }
                // The three boolean queries take the same session id and token and differ only in
                // the method called; a code here that is neither isResumable nor resumeSession is
                // cancelSession.
                default: {
                    long sessionId = data.readLong();
                    String token = data.readString();
                    boolean result = code == TRANSACTION_isResumable ? isResumable(sessionId, token)
                            : code == TRANSACTION_resumeSession ? resumeSession(sessionId, token)
                            : cancelSession(sessionId, token);
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false, and ask reads any
                    // nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
        }

        private static class Proxy implements IChatBotService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends a blocking call and returns the reply once readException has rethrown any
             * exception the service reported. The data parcel is recycled in every case; the reply
             * is recycled here only on failure, otherwise the caller owns it and must recycle it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel session(long sessionId, String token) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeLong(sessionId);
                data.writeString(token);
                return data;
            }

            /**
             * Reads the int the Stub writes for a boolean query and recycles the reply in finally.
             */
            private boolean ask(int code, long sessionId, String token) throws RemoteException {
                Parcel reply = call(code, session(sessionId, token));
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void acquireModel(long startTime, String sessionKey, String modelName, IChatBotCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeLong(startTime);
                data.writeString(sessionKey);
                data.writeString(modelName);
                // A null callback is written as a null binder, which asInterface on the service
                // side turns back into null.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // The reply holds nothing after the exception marker, so it is recycled at once.
                call(TRANSACTION_acquireModel, data).recycle();
            }

            @Override
            public void release(long sessionId, String token) throws RemoteException {
                call(TRANSACTION_release, session(sessionId, token)).recycle();
            }

            @Override
            public void submitText(long sessionId, String token, String text, int type, String language, String priority) throws RemoteException {
                // Fields follow the session id and token in the order onTransact reads them: text,
                // type, language, priority.
                Parcel data = session(sessionId, token);
                data.writeString(text);
                data.writeInt(type);
                data.writeString(language);
                data.writeString(priority);
                call(TRANSACTION_submitText, data).recycle();
            }

            @Override
            public boolean isResumable(long sessionId, String token) throws RemoteException {
                return ask(TRANSACTION_isResumable, sessionId, token);
            }

            @Override
            public boolean resumeSession(long sessionId, String token) throws RemoteException {
                return ask(TRANSACTION_resumeSession, sessionId, token);
            }

            @Override
            public boolean cancelSession(long sessionId, String token) throws RemoteException {
                return ask(TRANSACTION_cancelSession, sessionId, token);
            }
        }
    }
}
