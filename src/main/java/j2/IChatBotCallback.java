/*
 * Defines the one-way Binder interface over which a model service reports back to its client, with
 * a Stub that unpacks incoming transactions and a Proxy that packs outgoing calls. Every call
 * starts with the session id and token, written first by Proxy.session and read first in
 * onTransact before the switch, followed by that method's own values in a fixed order. Proxy sends
 * each call with FLAG_ONEWAY and no reply parcel, so callers do not wait for the receiver and get
 * nothing back. Stub and Proxy must keep the same transaction codes and field order.
 */
package j2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The calls of the chat bot app's model service back to its client (one-way): the acquired model,
 * generation and summary progress, each summarised segment, the result, cancellation and errors.
 */
public interface IChatBotCallback extends IInterface {
    String DESCRIPTOR = "j2.IChatBotCallback";

    void onGetModel(long sessionId, String token) throws RemoteException;

    void onGenerate(long sessionId, String token, String response) throws RemoteException;

    void onInjectMeta(long sessionId, String token, String response) throws RemoteException;

    void onSummarizeProgressUpdate(long sessionId, String token, long estimatedDuration, int estimatedRounds, int currentRound) throws RemoteException;

    void onSegmentSummarizeUpdate(long sessionId, String token, int currentRound, String response) throws RemoteException;

    void onSummarizeResult(long sessionId, String token, String content) throws RemoteException;

    void onTranslatedResult(long sessionId, String token, String sourceLang, String destLang, String content) throws RemoteException;

    void onSessionStateUpdate(long sessionId, String token, int state) throws RemoteException;

    void onReleaseModel(long sessionId, String token) throws RemoteException;

    void onCancel(long sessionId, String token) throws RemoteException;

    void onError(long sessionId, String token, int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements IChatBotCallback {
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION; onTransact's range check ends at
         * onError and its default branch handles onError, so a new method needs a code inside the
         * range and a case of its own.
         */
        static final int TRANSACTION_onGetModel = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onGenerate = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onInjectMeta = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onSummarizeProgressUpdate = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onSegmentSummarizeUpdate = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onSummarizeResult = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onTranslatedResult = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onSessionStateUpdate = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onReleaseModel = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onCancel = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 10;

        public Stub() {
            // attachInterface lets queryLocalInterface in asInterface hand back this object
            // directly when caller and Stub share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the Stub itself when the binder is local, and otherwise
         * a Proxy that marshals calls across processes.
         */
        public static IChatBotCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IChatBotCallback) {
                return (IChatBotCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, unlike the Proxy, which returns the remote one.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor, which is answered without reading the
            // data parcel.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's own handling before
            // enforceInterface reads the token.
            if (code < TRANSACTION_onGetModel || code > TRANSACTION_onError) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface checks the interface token that writeInterfaceToken put at the
            // front on the sending side, before any field is read.
            data.enforceInterface(DESCRIPTOR);
            // The session id and token lead every call's parcel, so they are read once here for
            // all cases.
            long sessionId = data.readLong();
            String token = data.readString();
            switch (code) {
                case TRANSACTION_onGetModel:
                    onGetModel(sessionId, token);
                    break;
                case TRANSACTION_onGenerate:
                    onGenerate(sessionId, token, data.readString());
                    break;
                case TRANSACTION_onInjectMeta:
                    onInjectMeta(sessionId, token, data.readString());
                    break;
                case TRANSACTION_onSummarizeProgressUpdate: {
                    // Fields are read in the order Proxy writes them: estimated duration,
                    // estimated rounds, then current round.
                    long estimatedDuration = data.readLong();
                    int estimatedRounds = data.readInt();
                    onSummarizeProgressUpdate(sessionId, token, estimatedDuration, estimatedRounds, data.readInt());
                    break;
                }
                case TRANSACTION_onSegmentSummarizeUpdate: {
                    int currentRound = data.readInt();
                    onSegmentSummarizeUpdate(sessionId, token, currentRound, data.readString());
                    break;
                }
                case TRANSACTION_onSummarizeResult:
                    onSummarizeResult(sessionId, token, data.readString());
                    break;
                case TRANSACTION_onTranslatedResult: {
                    String sourceLang = data.readString();
                    String destLang = data.readString();
                    onTranslatedResult(sessionId, token, sourceLang, destLang, data.readString());
                    break;
                }
                case TRANSACTION_onSessionStateUpdate:
                    onSessionStateUpdate(sessionId, token, data.readInt());
                    break;
                case TRANSACTION_onReleaseModel:
                    onReleaseModel(sessionId, token);
                    break;
                case TRANSACTION_onCancel:
                    onCancel(sessionId, token);
                    break;
                // After the range check only onError is left, so the default branch reads its
                // error code.
                default:
                    onError(sessionId, token, data.readInt());
                    break;
            }
            // No reply is written, as the Proxy sends these calls one-way without a reply parcel.
            return true;
        }

        private static class Proxy implements IChatBotCallback {
            private final IBinder remote;

            /**
             * Keeps the remote binder that every call is sent through and that asBinder returns.
             */
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Starts a parcel with the interface token, session id and token that onTransact
             * expects at the front of every call.
             */
            private static Parcel session(long sessionId, String token) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeLong(sessionId);
                data.writeString(token);
                return data;
            }

            /**
             * FLAG_ONEWAY returns without waiting for the receiver, and the data parcel is
             * recycled in finally whether or not transact throws, so callers must not touch it
             * after send.
             */
            private void send(int code, Parcel data) throws RemoteException {
                try {
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onGetModel(long sessionId, String token) throws RemoteException {
                send(TRANSACTION_onGetModel, session(sessionId, token));
            }

            @Override
            public void onGenerate(long sessionId, String token, String response) throws RemoteException {
                Parcel data = session(sessionId, token);
                data.writeString(response);
                send(TRANSACTION_onGenerate, data);
            }

            @Override
            public void onInjectMeta(long sessionId, String token, String response) throws RemoteException {
                Parcel data = session(sessionId, token);
                data.writeString(response);
                send(TRANSACTION_onInjectMeta, data);
            }

            @Override
            public void onSummarizeProgressUpdate(long sessionId, String token, long estimatedDuration, int estimatedRounds, int currentRound) throws RemoteException {
                // Written as long, int, int to match the three reads in onTransact.
                Parcel data = session(sessionId, token);
                data.writeLong(estimatedDuration);
                data.writeInt(estimatedRounds);
                data.writeInt(currentRound);
                send(TRANSACTION_onSummarizeProgressUpdate, data);
            }

            @Override
            public void onSegmentSummarizeUpdate(long sessionId, String token, int currentRound, String response) throws RemoteException {
                Parcel data = session(sessionId, token);
                // The round is written before the response, the order in which onTransact reads
                // them.
                data.writeInt(currentRound);
                data.writeString(response);
                send(TRANSACTION_onSegmentSummarizeUpdate, data);
            }

            @Override
            public void onSummarizeResult(long sessionId, String token, String content) throws RemoteException {
                Parcel data = session(sessionId, token);
                data.writeString(content);
                send(TRANSACTION_onSummarizeResult, data);
            }

            @Override
            public void onTranslatedResult(long sessionId, String token, String sourceLang, String destLang, String content) throws RemoteException {
                Parcel data = session(sessionId, token);
                // Source language, destination language and content keep this order to match the
                // three reads in onTransact.
                data.writeString(sourceLang);
                data.writeString(destLang);
                data.writeString(content);
                send(TRANSACTION_onTranslatedResult, data);
            }

            @Override
            public void onSessionStateUpdate(long sessionId, String token, int state) throws RemoteException {
                Parcel data = session(sessionId, token);
                data.writeInt(state);
                send(TRANSACTION_onSessionStateUpdate, data);
            }

            @Override
            public void onReleaseModel(long sessionId, String token) throws RemoteException {
                send(TRANSACTION_onReleaseModel, session(sessionId, token));
            }

            @Override
            public void onCancel(long sessionId, String token) throws RemoteException {
                send(TRANSACTION_onCancel, session(sessionId, token));
            }

            @Override
            public void onError(long sessionId, String token, int errorCode) throws RemoteException {
                Parcel data = session(sessionId, token);
                // The error code follows the session fields, and the receiving default branch
                // reads it as the last int.
                data.writeInt(errorCode);
                send(TRANSACTION_onError, data);
            }
        }
    }
}
