/*
 * Manages a pool of up to four local tunnel connections to remote devices and drives each one
 * through its life by exchanging Android Messages with a separate tunnel service. Callers get one
 * connection per device from getTunnelConnection and start it with connect. Depending on the
 * shared state, connect either starts library init through an InitTask, wakes the device, or
 * reports a result at once. Replies from the service arrive in the on...Completion methods, which
 * post their work onto the main looper. They re-check the current app token, the outstanding
 * InitTask or DeInitTask, mIsInited and the connection map to decide whether to wake, call, hang
 * up, re-init, deinit or fail, and they report outcomes to listeners added with addCallback.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.homecloud.request.UpdateProfile;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Extends TunnelConnection.Friend to reach the connection's setters for state, call ID, started
 * and cancel flags and wake-up, and receives wake-up outcomes through onConnectionWakeUp.
 */
public class TunnelConnectionManager extends TunnelConnection.Friend implements TunnelConnection.onConnectionWakeUpListener {

    private static final String TAG = "TunnelConnectionManager.java";

    private static final boolean DBG = HcConstants.DBG;

    /**
     * Eager singleton, so the port probe in the private constructor runs once, when the class is
     * first loaded.
     */
    public static final TunnelConnectionManager INSTANTCE = new TunnelConnectionManager();

    /**
     * Listener for init and deinit outcomes, IP changes, and per-connection close, timeout and
     * connect results. Handlers of service replies invoke it on the main looper, while connect,
     * closeConnection and exit invoke it on the caller's thread.
     */
    public interface TunnelConnectionManagerCallback {
        void onInitComplete(Boolean bSuccess, String appToken);

        void onDeInitComplete(Boolean bSuccess, String appToken);

        void onIPChanged();

        void onConnectionClosed(TunnelConnection connection);

        void onConnectionTimeOut(TunnelConnection connection);

        void onConnectResult(TunnelConnection connection, boolean bSuccess);
    }

    /**
     * Token the manager is currently working for; finished InitTask and DeInitTask tokens are
     * compared against it to decide whether another deinit or init must follow.
     */
    private String mCurAppToken = null;

    private volatile Handler mMainHandler = null;
    /**
     * Non-null exactly while an init request is outstanding; onInitLibCompletion and failToInitLib
     * clear it, and isIniting reports it.
     */
    private volatile InitTask mInitTask = null;
    /**
     * Non-null while a deinit request is outstanding; onDeInitLibCompletion clears it and returns
     * early on replies that arrive while it is null.
     */
    private volatile DeInitTask mDeInitTask = null;
    /**
     * True after the library reported a successful init and before any path clears it again
     * (deinit, IP change, token change or destroy).
     */
    private volatile boolean mIsInited = false;
    /**
     * Connections keyed by remote device ID. A cancelled connection stays here until it is hung up
     * or removed, and meanwhile getTunnelConnection refuses that device with 6004.
     */
    private HashMap<String, TunnelConnection> mTunnelConnections = new HashMap<String, TunnelConnection>();
    /**
     * Slot i of this array and of LOCAL_HTTPS_PORT form one HTTP/HTTPS port pair handed to a
     * connection; getFreePortIndex matches slots by the HTTP entry only.
     */
    private final String[] LOCAL_HTTP_PORT;
    private final String[] LOCAL_HTTPS_PORT;
    private ArrayList<TunnelConnectionManagerCallback> mCallbacks = new ArrayList<TunnelConnectionManagerCallback>();

    private TunnelConnectionManager() {
        // Block size: each probe step moves the base ports by this count, so the blocks never
        // overlap.
        int avaliable = getMaxAvailableConnectionCount();
        LOCAL_HTTP_PORT = new String[avaliable];
        LOCAL_HTTPS_PORT = new String[avaliable];
        // Probe port blocks until the base HTTP port of a block is free
        for (int i = 0; i < 275; i++) {
            // With four slots, i=0 probes 5560 (HTTPS base 6671) and i=1 probes 5564 (HTTPS base
            // 6675); if 5564 is the first free base, the HTTP slots become 5564..5567 and the
            // HTTPS slots 6675..6678. Only the base HTTP port is bound as a test; the other ports
            // of the block are used unchecked.
            int port = 5560 + i * avaliable;
            int Httpsport = 6671 + i * avaliable;
            boolean flag = isPortFree(port);
            Log.d(TAG, "TunnelConnectionManager port:" + port + ", i:" + i + ", flag:" + flag);
            if (flag) {
                for (int j = 0; j < avaliable; j++) {
                    LOCAL_HTTP_PORT[j] = "" + (port + j);
                    LOCAL_HTTPS_PORT[j] = "" + (Httpsport + j);
                }
                break;
            }
        }
    }

    /**
     * Null listeners are ignored; the same listener added twice is notified twice.
     */
    public void addCallback(TunnelConnectionManagerCallback cb) {
        if (cb != null) {
            this.mCallbacks.add(cb);
        }
    }

    /**
     * List.remove drops only the first matching entry.
     */
    public void removeCallback(TunnelConnectionManagerCallback cb) {
        if (cb != null) {
            this.mCallbacks.remove(cb);
        }
    }

    public boolean isIniting() {
        return mInitTask != null;
    }

    public boolean isDeIniting() {
        return mDeInitTask != null;
    }

    /**
     * Null-safe equality: two nulls match, exactly one null never matches, otherwise String.equals
     * decides.
     */
    private boolean isTokenEqualsForTunnel(String token1, String token2) {

        if (token1 == null || token2 == null) {
            if (token1 != null || token2 != null) {
                return false;
            }
            return true;
        }

        return token2.equals(token1);
    }

    /**
     * Clears mIsInited and drops every non-cancelled connection, setting it to state -1 and
     * reporting it closed. Cancelled connections stay in the map, and no deinit message is sent.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy set mIsInited to false!");
        mIsInited = false;
        Iterator<TunnelConnection> iter = mTunnelConnections.values().iterator();
        while (iter.hasNext()) {
            TunnelConnection connection = iter.next();
            if (!connection.isCancel()) {
                iter.remove();
                // Removal goes through the iterator so the map can shrink during the loop without
                // a ConcurrentModificationException.
                setConnectionState(connection, -1);
                for (TunnelConnectionManagerCallback cb : mCallbacks) {
                    cb.onConnectionClosed(connection);
                }
            }
        }
    }

    /**
     * Returns whether the given token differs from the stored one, and in most branches clears
     * mIsInited so the next connect runs tunnelInit again. Example with A stored and inited:
     * passing A returns false and changes nothing; passing B returns true and clears mIsInited but
     * keeps A stored. B is stored only when an init or deinit is in flight or the manager is not
     * inited. Passing null while A is stored returns true and drops A only if an init or deinit is
     * outstanding.
     */
    public boolean setAppToken(String appToken) {

        boolean bChanged = false;
        if (DBG) {
            Log.d(TAG, "  ---- setAppToken start ----  ");
            Log.d(TAG, "  mIsInited    =" + mIsInited);
            Log.d(TAG, "  isIniting()  =" + isIniting());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting());
            Log.d(TAG, "  ---- setAppToken end ----  ");
        }

        if (appToken == null && mCurAppToken != null) {
            // Replacing the token while a request is in flight makes its completion handler see a
            // mismatch and follow up with a deinit or a fresh init.
            if (isIniting()) {
                mCurAppToken = appToken;
            } else if (isDeIniting()) {
                mCurAppToken = appToken;
            }
            mIsInited = false;
            bChanged = true;
        } else if (appToken != null) {
            boolean isEquals = isTokenEqualsForTunnel(mCurAppToken, appToken);
            Log.d(TAG, "setAppToken() isEquals=" + isEquals);
            if (isIniting()) {
                mCurAppToken = appToken;
            } else if (isDeIniting()) {
                mCurAppToken = appToken;
            } else if (mIsInited) {
                if (!isEquals) {
                } else {
                    return bChanged;
                }
            } else {
                mCurAppToken = appToken;
            }
            // Reached for every non-null token except a match while inited, so connect will go
            // through tunnelInit again.
            mIsInited = false;
            bChanged = !isEquals;
        }

        return bChanged;
    }

    /**
     * Returns the first slot whose HTTP port no live connection holds, comparing with
     * getLocalPort()[0]. Cancelled connections are ignored, so their ports can be handed out
     * before they leave the map. Example: live connections on slots 0 and 1 give 2; all four slots
     * live gives -1.
     */
    private int getFreePortIndex() {
        int res = -1;
        int avaliable = getMaxAvailableConnectionCount();
        for (int i = 0; i < avaliable; i++) {
            String freePort = LOCAL_HTTP_PORT[i];
            boolean isFree = true;
            Log.d(TAG, "getFreePortIndex mTunnelConnections.size():" + mTunnelConnections.size());
            Iterator<TunnelConnection> iter = mTunnelConnections.values().iterator();
            while (iter.hasNext()) {
                TunnelConnection connection = iter.next();
                if (!connection.isCancel() && connection.getLocalPort()[0].equals(freePort)) {
                    isFree = false;
                    break;
                }
            }
            if (isFree) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * Binds a ServerSocket to the port and closes it again at once; any exception counts as busy.
     * Another process can still take the port between this check and later use.
     */
    private boolean isPortFree(int port) {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(port);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Frees a slot when all are taken. It prefers the first live connection in the error state,
     * otherwise takes the first live one. It closes the chosen connection through closeConnection
     * and returns it so its port pair can be reused, or returns null when no live connection
     * exists. "First" follows HashMap iteration order, not insertion order.
     */
    private TunnelConnection closeFirstAvailableConnection() {
        if (DBG) {
            Log.d(TAG, "closeFirstAvailableConnection start");
        }
        if (DBG) {
            Log.d(TAG, "closeFirstAvailableConnection find connection step1");
        }
        TunnelConnection res = null;
        Log.d(TAG, "closeFirstAvailableConnection mTunnelConnections.size():" + mTunnelConnections.size());
        Iterator<TunnelConnection> iter = mTunnelConnections.values().iterator();
        while (iter.hasNext()) {
            TunnelConnection connection = iter.next();
            if (!connection.isCancel() && connection.isError()) {
                if (DBG) {
                    Log.d(TAG, "find connection deivceID=" + connection.getRemoteDeviceId());
                }
                res = connection;
                break;
            }
        }
        if (res != null) {
            // closeConnection only cancels a connected entry and starts its hang-up; the entry
            // leaves the map later in onHangUpCallCompletion.
            closeConnection(res);
            return res;
        }
        if (DBG) {
            Log.d(TAG, "closeFirstAvailableConnection find connection step2");
        }
        iter = mTunnelConnections.values().iterator();
        while (iter.hasNext()) {
            TunnelConnection connection = iter.next();
            if (!connection.isCancel()) {

                if (DBG) {
                    Log.d(TAG, "find connection deivceID=" + connection.getRemoteDeviceId());
                }
                res = connection;
                break;
            }
        }
        if (res != null) {
            closeConnection(res);
        }

        return res;
    }

    /**
     * Returns the existing connection for deviceId, or creates one on a free port pair and evicts
     * another connection when no pair is free. A null userId or deviceId yields null. The map work
     * is synchronized on the manager, so concurrent callers for one device share one instance.
     */
    public TunnelConnection getTunnelConnection(UserContext userContext, String userId, String deviceId) throws HcOperationException {
        TunnelConnection connection = null;
        if (userId != null && deviceId != null) {
            if (DBG) {
                Log.d(TAG, "  ---- getTunnelConnection start ----  ");
                Log.d(TAG, "  userId=" + userId);
                Log.d(TAG, "  deviceId=" + deviceId);
                Log.d(TAG, "  mCurAppToken != null is " + (mCurAppToken != null));
                Log.d(TAG, "  mIsInited    =" + mIsInited);
                Log.d(TAG, "  isIniting()  =" + isIniting());
                Log.d(TAG, "  isDeIniting()=" + isDeIniting());
            }

            synchronized (this) {

                connection = mTunnelConnections.get(deviceId);
                Log.d(TAG, "  connection()=" + connection);
                if (connection != null) {
                    Log.d(TAG, "  connection isCancel=" + connection.isCancel());
                    Log.d(TAG, "  connection isConnected=" + connection.isConnected());
                    if (connection.isCancel()) {
                        // A cancelled entry is still being torn down, so the device gets no new
                        // connection until removeConnection drops that entry.
                        throw new HcOperationException(6004, "the connection has been canceled.");
                    }
                } else {
                    int freeIndex = getFreePortIndex();
                    Log.d(TAG, "  freeIndex=" + freeIndex);
                    if (freeIndex >= 0) {
                        connection = new TunnelConnection(userContext, userId, deviceId, new String[] {LOCAL_HTTP_PORT[freeIndex], LOCAL_HTTPS_PORT[freeIndex]});
                    } else {
                        TunnelConnection freeConnection = closeFirstAvailableConnection();
                        // The new connection shares the evicted one's ports; when removeConnection
                        // later drops the evicted one, it hands the port to this waiting
                        // connection once connect has marked it started.
                        connection = new TunnelConnection(userContext, userId, deviceId, freeConnection.getLocalPort());
                    }
                    // Stored before connect is called, so init and wake-up handlers that iterate
                    // the map already see it.
                    mTunnelConnections.put(deviceId, connection);
                    if (DBG) {
                        Log.d(TAG, "  ---- getTunnelConnection end ----  ");
                    }
                }
            }
        }
        return connection;
    }

    /**
     * Fixed at four; it sizes the port arrays, the probe step and the slot search.
     */
    public int getMaxAvailableConnectionCount() {
        int res = 4;

        return res;
    }

    /**
     * Starts or restarts a connection, with the outcome reported through onConnectResult; a
     * cancelled connection throws 6004 and null is ignored.
     */
    public void connect(TunnelConnection connection, boolean bforce) throws HcOperationException {

        if (DBG) {
            Log.d(TAG, "  ---- connect start ----  ");
            Log.d(TAG, "  bforce  =" + bforce);
            if (connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  state=" + connection.getState());
            }
            Log.d(TAG, "  mIsInited    =" + mIsInited);
            Log.d(TAG, "  isIniting()  =" + isIniting());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting());
        }

        if (connection != null) {

            if (connection.isCancel()) {
                throw new HcOperationException(6004, "the connection has been canceled.");
            }

            // Already connected and not forced: report success at once.
            if (connection.isConnected() && !bforce) {
                sendConnectResult(connection, true);
            } else if (connection.isConnected()) {
                setConnectionIsStarted(connection, true);
                startHangup(connection);
            } else {
                setConnectionIsStarted(connection, true);
                // Sets state 0 before the init checks below, so isStateNone-based steps can pick
                // up a connection that had failed.
                if (connection.isError()) {
                    setConnectionState(connection, 0);
                }
                // While init is outstanding nothing happens here; onInitLibCompletion later wakes
                // every live connection or fails the started ones.
                if (isIniting()) {
                } else if (isDeIniting()) {
                    // During deinit, failure is reported only when no re-init will follow (no
                    // token wanted, or the same token being deinitialized), which mirrors the test
                    // in onDeInitLibCompletion.
                    if (mCurAppToken == null || mCurAppToken.equals(mDeInitTask.getAppToken())) {
                        if (connection.isStateNone()) {
                            sendConnectResult(connection, false);
                        }
                    }
                } else if (mIsInited) {
                    // Only a connection in the none state is woken; one already waking or calling
                    // continues on its own.
                    if (connection.isStateNone()) {
                        startWakingUp(connection);
                    }
                } else {
                    // Idle and not inited: start library init; the connection waits, marked
                    // started, for onInitLibCompletion.
                    tunnelInit(mCurAppToken);
                }
            }
            Log.d(TAG, "  ---- connect end ----  ");
        }
    }

    /**
     * Sets state 4 and sends message code 4 with the call ID and instance ID, with the local
     * messenger as the reply target; the reply comes to onHangUpCallCompletion. A failed send is
     * only logged, and the connection stays in state 4.
     */
    private void startHangup(TunnelConnection connection) {
        if (DBG) {
            Log.d(TAG, "  ---- startHangup start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if (connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  CallId=" + connection.getCallId());
                Log.d(TAG, "  instId=" + connection.getInstId());
            }
            Log.d(TAG, "  mIsInited    =" + mIsInited);
            Log.d(TAG, "  isIniting()  =" + isIniting());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting());
            Log.d(TAG, "  ---- startHangup end ----  ");
        }
        setConnectionState(connection, 4);
        TunnelConnectionMsgObj paraObj = new TunnelConnectionMsgObj();
        paraObj.setCallId(connection.getCallId());
        paraObj.setInstId(connection.getInstId());
        Message msg = Message.obtain(null, 4);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_msgobj", paraObj);
        msg.setData(bundle);
        msg.replyTo = CloudStorageService.getTunnelConnectionMessenger();
        try {
            CloudStorageService.getTunnelConnectionServiceMessenger().send(msg);
        } catch (Exception e) {
            Log.e(TAG, "startHangup e.toString():" + e.toString());
        }
    }

    /**
     * Start time of the latest make-call request, read by onMakeCallCompletion for the logged
     * duration; it is shared by all connections, so overlapping calls overwrite it.
     */
    long startMakeCall;
    /**
     * Sets state 2 and sends message code 3 with both device IDs, the local HTTP and HTTPS ports
     * and the instance ID; the reply comes to onMakeCallCompletion.
     */
    private void startMakingCall(TunnelConnection connection) {
        if (DBG) {
            Log.d(TAG, "  ---- startMakingCall start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if (connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  instId=" + connection.getInstId());
            }
            Log.d(TAG, "  mIsInited    =" + mIsInited);
            Log.d(TAG, "  isIniting()  =" + isIniting());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting());
            Log.d(TAG, "  ---- startMakingCall end ----  ");
        }
        startMakeCall = System.currentTimeMillis();
        setConnectionState(connection, 2);
        TunnelConnectionMsgObj paraObj = new TunnelConnectionMsgObj();
        paraObj.setFromDeviceId(connection.getLocalDeviceId());
        paraObj.setToDeviceId(connection.getRemoteDeviceId());
        paraObj.setHttpLocalPort(connection.getLocalHttpPort());
        paraObj.setHttpsLocalPort(connection.getLocalHttpsPort());
        paraObj.setInstId(connection.getInstId());
        Message msg = Message.obtain(null, 3);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_msgobj", paraObj);
        msg.setData(bundle);
        msg.replyTo = CloudStorageService.getTunnelConnectionMessenger();

        try {
            CloudStorageService.getTunnelConnectionServiceMessenger().send(msg);
        } catch (Exception e) {
            Log.e(TAG, "startMakingCall e.toString():" + e.toString());
        }

    }

    /**
     * Sets state 1 and clears the call ID to -1, so later timeout and hang-up replies for an old
     * call no longer match. It then asks the Friend base to wake the device with argument 30, and
     * the outcome comes back to onConnectionWakeUp.
     */
    private void startWakingUp(TunnelConnection connection) {
        if (DBG) Log.d(TAG, "startWakingUp connection id=" + connection.getRemoteDeviceId() + ", instId:" + connection.getInstId());
        setConnectionState(connection, 1);
        setConnectionCallId(connection, -1);
        wakingUpConnection(connection, 30L, this);
    }

    /**
     * Drops a connection and reports it closed, then finds the first other live connection on the
     * same HTTP port that is started and still in the none state, as left by eviction in
     * getTunnelConnection. That connection is woken if the library is inited. It is failed if the
     * library is not inited, or if a deinit is running with no re-init to follow. During init it
     * is left alone.
     */
    private void removeConnection(TunnelConnection connection) {
        if (DBG) {
            Log.d(TAG, "  ---- removeConnection start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if (connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  instId=" + connection.getInstId());
            }
            Log.d(TAG, "  mIsInited    =" + mIsInited);
            Log.d(TAG, "  isIniting()  =" + isIniting());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting());
            Log.d(TAG, "  ---- removeConnection end ----  ");
        }
        mTunnelConnections.remove(connection.getRemoteDeviceId());
        for (TunnelConnectionManagerCallback cb : mCallbacks) {
            cb.onConnectionClosed(connection);
        }
        Log.d(TAG, "removeConnection mTunnelConnections.size():"+mTunnelConnections.size());
        Iterator<TunnelConnection> iter = mTunnelConnections.values().iterator();
        while (iter.hasNext()) {
            TunnelConnection c = iter.next();
            // Only one waiting connection is served per removal, because only one can take over
            // the freed port.
            if (!c.isCancel() && c.getLocalPort()[0].equals(connection.getLocalPort()[0]) && c.isStateNone() && c.isStartedToConnection()) {
                if (!isIniting()) {
                    if (isDeIniting()) {
                        if (mCurAppToken == null || isTokenEqualsForTunnel(mDeInitTask.getAppToken(), mCurAppToken)) {
                            sendConnectResult(c, false);
                        }
                    } else if (mIsInited) {
                        startWakingUp(c);
                    } else {
                        sendConnectResult(c, false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Reports once per attempt: the started flag is cleared before listeners run, so later calls
     * stay silent until connect or a hang-up path sets it again.
     */
    private void sendConnectResult(TunnelConnection connection, boolean bSuccess) {
        if (DBG) {
            Log.d(TAG, "  ---- sendConnectResult start ----  ");
            Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
            Log.d(TAG, "  bSuccess  =" + bSuccess);
            Log.d(TAG, "  isCancel=" + connection.isCancel());
            Log.d(TAG, "  isConnected=" + connection.isConnected());
            Log.d(TAG, "  isStartedToConnection()=" + connection.isStartedToConnection());
            Log.d(TAG, "  mIsInited    =" + mIsInited);
            Log.d(TAG, "  isIniting()  =" + isIniting());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting());
            Log.d(TAG, "  instId=" + connection.getInstId());
            Log.d(TAG, "  ---- sendConnectResult end ----  ");
        }

        if (connection.isStartedToConnection()) {
            setConnectionIsStarted(connection, false);
            for (TunnelConnectionManagerCallback cb : mCallbacks) {
                cb.onConnectResult(connection, bSuccess);
            }
        }
    }

    /**
     * Cancels a connection. Idle, errored or waking ones leave the map at once; connected ones are
     * hung up and removed when onHangUpCallCompletion sees the cancel flag. One in any other
     * state, such as making a call, keeps the flag until onMakeCallCompletion hangs it up. Null or
     * already cancelled input does nothing.
     */
    public void closeConnection(TunnelConnection connection) {
        if (DBG) {
            Log.d(TAG, "  ---- closeConnection start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if (connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  instId=" + connection.getInstId());
            }
            Log.d(TAG, "  mIsInited    =" + mIsInited);
            Log.d(TAG, "  isIniting()  =" + isIniting());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting());
            Log.d(TAG, "  ---- closeConnection end ----  ");
        }
        if (connection != null && !connection.isCancel()) {
            setConnectionIsCancel(connection);
            // The cancel flag is set first, so a wake-up or call reply arriving later sees it and
            // stops instead of reporting success.
            if (connection.isStateNone() || connection.isError() || connection.isWakingUp()) {
                removeConnection(connection);
            } else if (connection.isConnected()) {
                startHangup(connection);
            }
            if (DBG) {
                Log.d(TAG, "  ---- closeConnection end ----  ");
            }
        }
    }

    /**
     * Cancels every live connection, sends one deinit with the current token per distinct instance
     * ID, then clears the token through setAppToken(null). Each pass replaces mDeInitTask; the
     * first reply clears it, and later replies return early.
     */
    public void exit() {
        Log.d(TAG, "exit mTunnelConnections.size():" + mTunnelConnections.size());
        ArrayList<Integer> instIDList = new ArrayList<Integer>();
        // closeConnection may remove entries from the map, so iterate over a copy
        Iterator<TunnelConnection> iter = new ArrayList<TunnelConnection>(mTunnelConnections.values()).iterator();
        while (iter.hasNext()) {
            TunnelConnection connection = iter.next();
            // Instance IDs are gathered from cancelled connections as well, so their library
            // instances are deinitialized too.
            if(!instIDList.contains(connection.getInstId())) {
                instIDList.add(connection.getInstId());
            }
            if (!connection.isCancel()) {
                closeConnection(connection);
            }
        }
        int len = instIDList.size();
        Log.d(TAG, "exit len:" + len);
        for (int i = 0; i < len; i++) {
            mDeInitTask = new DeInitTask(mCurAppToken, instIDList.get(i), false);
            mDeInitTask.sendDeInitRequest();
        }
        setAppToken(null);
    }

    /**
     * After notifying listeners on the main looper, an inited library is deinitialized with a null
     * token. onDeInitLibCompletion then finds null unequal to a stored token and inits again with
     * that token.
     */
    public void onIPChanged(String user_id, String device_id, final int inst_id) {
        if (DBG) {
            Log.d(TAG, "onIPChanged, device_id = " + device_id + ", inst_id:" + inst_id);
        }
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                for (TunnelConnectionManagerCallback cb : mCallbacks) {
                    cb.onIPChanged();
                }
                if (mIsInited) {
                    mIsInited = false;
                    mDeInitTask = new DeInitTask(null, inst_id, false);
                    mDeInitTask.sendDeInitRequest();
                }
            }

        });

    }

    /**
     * On the main looper, finds the first live connection whose call ID equals call_id. A
     * connected one gets the started flag set to reconnect and is hung up, so
     * onHangUpCallCompletion wakes it again when reconnect is true, or reports failure when it is
     * false. Listeners get onConnectionTimeOut either way.
     */
    public void onTunnelTimeOut(String user_id, final int call_id, final boolean reconnect, final int inst_id) {
        if (DBG) {
            Log.d(TAG, "onTunnelTimeOut, call_id = " + call_id + "mIsInited=" + mIsInited + ", inst_id:" + inst_id);
        }
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "onTunnelTimeOut mTunnelConnections.size():" + mTunnelConnections.size());
                Iterator<TunnelConnection> iter = mTunnelConnections.values().iterator();
                while (iter.hasNext()) {
                    TunnelConnection connection = iter.next();
                    int callId = connection.getCallId();
                    if (DBG) {
                        Log.d(TAG, "onTunnelTimeOut, connection.getCallId()=" + callId + ", connection.getRemoteDeviceId()" + connection.getRemoteDeviceId());
                    }
                    if (!connection.isCancel()) {
                        if (callId == call_id) {
                            if (DBG) {
                                Log.d(TAG, "onTunnelTimeOut, found connection");
                            }

                            if (connection.isConnected()) {
                                Log.d(TAG, "reconnect " + connection.getRemoteDeviceId());
                                setConnectionIsStarted(connection, reconnect);
                                startHangup(connection);
                            }
                            for (TunnelConnectionManagerCallback cb : mCallbacks) {
                                cb.onConnectionTimeOut(connection);
                            }
                            break;
                        }
                    }
                }
            }

        });
    }

    /**
     * On the main looper, starts a new thread that runs UpdateProfile with the NAT type against
     * the device's manager host. The request itself never runs on the looper, and every exception,
     * including a device lookup failure, is only logged.
     */
    public void onDetectNATtype(String user_id, final String device_id, final String strNATtype, int inst_id) {
        if (DBG) {
            Log.d(TAG, "onDetectNATtype, strNATtype = " + strNATtype + ", inst_id:" + inst_id);
        }

        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                UserContext userContext = HomeCloudManager.getInstance().getUserContext();
                if (userContext != null) {
                    final UserContext context = userContext;
                    final String strTmpNATtype = strNATtype;
                    (new Thread() {
                        @Override
                        public void run() {
                            try {
                                UpdateProfile up = new UpdateProfile(context, context.getDeviceMananger().getHcDevice(device_id, false).getDeviceManagerHost(), strTmpNATtype);
                                up.execute();
                            } catch (HcOperationException e) {
                                Log.e(TAG, e.toString());
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                            super.run();
                        }
                    }).start();
                } else {
                    Log.w(TAG, "onDetectNATtype, userContext is null");
                }

            }

        });

    }

    /**
     * Stores the call ID assigned by the service, which hang-up requests and timeout and hang-up
     * replies use to find this connection.
     */
    public void onCallIdReady(String user_id, final String device_id, final int iCallID, int inst_id) {
        if (DBG) {
            Log.d(TAG, "onCallIdReady, device_id = " + device_id + " iCallID = " + iCallID + ", inst_id:" + inst_id);
        }

        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                TunnelConnection connection = mTunnelConnections.get(device_id);
                if (connection != null) {
                    setConnectionCallId(connection, iCallID);
                }
            }

        });

    }

    /**
     * Only logs the transaction ID.
     */
    public void onTransIDReady(String user_id, String device_id, String strTransID, int inst_id) {
        if (DBG) {
            Log.d(TAG, "onTransIDReady, device_id = " + device_id + " strTransID = " + strTransID + ", inst_id:" + inst_id);
        }

    }

    /**
     * Creates the main-looper Handler lazily with double-checked locking on the volatile field;
     * the service-reply handlers post through it, so they change the map and flags on the main
     * thread.
     */
    private Handler getMainHandler() {
        if (mMainHandler == null) {
            synchronized (this) {
                if (mMainHandler == null) {
                    mMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mMainHandler;
    }

    /**
     * Called when the init message could not reach the service because its messenger never
     * appeared. On the main looper it clears the InitTask, reports onInitComplete with bSuccess
     * and sets live connections to state 0. It then sets state -1 on those that are started and in
     * the none state, and fails them.
     */
    public void failToInitLib(final boolean bSuccess) {
        if (DBG) {
            Log.d(TAG, "failTonitLib, bSuccess = " + bSuccess);
        }

        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                String initAppToken = mInitTask.getAppToken();
                mInitTask = null;

                for (TunnelConnectionManagerCallback cb : mCallbacks) {
                    cb.onInitComplete(bSuccess, initAppToken);
                }

                Iterator<TunnelConnection> elements = mTunnelConnections.values().iterator();
                while (elements.hasNext()) {
                    TunnelConnection connection = elements.next();
                    if (!connection.isCancel()) {
                        setConnectionState(connection, 0);
                    }
                }
                elements = mTunnelConnections.values().iterator();
                while (elements.hasNext()) {
                    TunnelConnection connection = elements.next();
                    if (!connection.isCancel() && connection.isStartedToConnection() && connection.isStateNone()) {
                        setConnectionState(connection, -1);
                        sendConnectResult(connection, false);
                    }
                }
            }

        });
    }

    /**
     * Logs the NAT-init duration measured from startNatInit, which tunnelInit sets, and on failure
     * a second entry with code 7. The rest runs on the main looper and, apart from setting
     * mIsInited, acts only while an InitTask is outstanding.
     */
    public void onInitLibCompletion(String user_id, final boolean bSuccess, final boolean supportedUdp, final int statusCode, final String deviceId, final int nat_type, final int tnl_type, final int inst_id) {
        if (DBG) {
            Log.d(TAG, "onInitLibCompletion, user_id = " + user_id + " bSuccess = " + bSuccess + " supportedUdp = " + supportedUdp + " statusCode = " + statusCode + " nat_type = " + nat_type + " tnl_type = " + tnl_type + ", inst_id:" + inst_id);
        }

	long usedForNatInit = System.currentTimeMillis() - startNatInit;
	SimpleDateFormat sDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	String date = sDateFormat.format(new Date());
	String natType = Integer.toString(nat_type);
	String tunnelType = Integer.toString(tnl_type);
	if(bSuccess) {
	   SendLogHelper.getSendLogHelperInstance().sendLog("natinit", deviceId, statusCode,"", date, usedForNatInit, natType, tunnelType);
	} else {
	   SendLogHelper.getSendLogHelperInstance().sendLog("natinit", deviceId, statusCode,"", date, usedForNatInit, natType, tunnelType);
	   SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", deviceId, 7, "", date, usedForNatInit, natType, tunnelType);
	}

        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                mIsInited = bSuccess;
                if (mInitTask != null) {
                    String initAppToken = mInitTask.getAppToken();
                    mInitTask = null;

                    for (TunnelConnectionManagerCallback cb : mCallbacks) {
                        cb.onInitComplete(bSuccess, initAppToken);
                    }
                    UserContext userContext = HomeCloudManager.getInstance().getUserContext();
                    if (userContext != null) {
                        Context context = userContext.getAppContext();
                        // A toast tells the user when init failed and UDP is unsupported; it needs
                        // a user context and an app context.
                        if (HomeCloudManager.getInstance().getUserContext() != null && !bSuccess && !supportedUdp) {
                            if (context != null) {
                                String msg = context.getString(R.string.homecloud_toast_udp_unsupported);
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    if (DBG) {
                        Log.d(TAG, "onInitLibCompletion,  isAppTokenEqualsForTunnel(initAppToken, mCurAppToken)=" + isTokenEqualsForTunnel(initAppToken, mCurAppToken));
                    }
                    // The token changed while init ran: the instance just created is
                    // deinitialized, and onDeInitLibCompletion then inits again with the stored
                    // token if one is set.
                    if (!isTokenEqualsForTunnel(initAppToken, mCurAppToken)) {
                        mIsInited = false;
                        mDeInitTask = new DeInitTask(initAppToken, inst_id, false);

                        mDeInitTask.sendDeInitRequest();
                    } else {
                        Log.d(TAG, "onInitLibCompletion mTunnelConnections.size():"+mTunnelConnections.size());
                        Iterator<TunnelConnection> iter = mTunnelConnections.values().iterator();
                        while (iter.hasNext()) {
                            TunnelConnection connection = iter.next();
                            // Every connection, cancelled or not, takes the new instance ID, so
                            // later hang-up and deinit requests target this instance.
                            connection.setInstId(inst_id);
                            if (!connection.isCancel()) {
                                setConnectionState(connection, 0);
                            }
                        }
                        if (mIsInited) {
                            iter = mTunnelConnections.values().iterator();
                            while (iter.hasNext()) {
                                TunnelConnection connection = iter.next();
                                if (!connection.isCancel()) {
                                    // On success every live connection is woken, including ones
                                    // not marked started, so they are ready before connect is
                                    // called.
                                    startWakingUp(connection);
                                }
                            }
                        } else {
                            iter = mTunnelConnections.values().iterator();
                            while (iter.hasNext()) {
                                TunnelConnection connection = iter.next();
                                if (!connection.isCancel() && connection.isStartedToConnection() && connection.isStateNone()) {
                                    setConnectionState(connection, -1);
                                    sendConnectResult(connection, false);
                                }

                            }
                            if (isTokenEqualsForTunnel(initAppToken, mCurAppToken)) {
                                // Clearing the token sends the following deinit reply down its
                                // failure branch instead of starting another init.
                                mCurAppToken = null;
                            }
                            mDeInitTask = new DeInitTask(null, inst_id, false);
                            mDeInitTask.sendDeInitRequest();

                        }
                    }

                }
            }

        });
    }

    /**
     * On the main looper, clears mIsInited and the DeInitTask and reports onDeInitComplete. If a
     * different non-null token is now wanted, it starts a new init with that token. Otherwise it
     * sets state -1 on every started connection in the none state and fails it.
     */
    public void onDeInitLibCompletion(String user_id, final boolean bSuccess, final int inst_id) {
        if (DBG) {
            Log.d(TAG, "onDeInitLibCompletion, user_id = " + user_id + " bSuccess = " + bSuccess + ", inst_id:" + inst_id);
        }

        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                mIsInited = false;
                if (mDeInitTask == null) {
                    return;
                }
                String deAppToken = mDeInitTask.getAppToken();
                mDeInitTask = null;
                for (TunnelConnectionManagerCallback cb : mCallbacks) {
                    cb.onDeInitComplete(bSuccess, deAppToken);
                }
                if (DBG) {
                    Log.d(TAG, "onDeInitLibCompletion,  isAppTokenEqualsForTunnel(deAppToken, mCurAppToken)=" + isTokenEqualsForTunnel(deAppToken, mCurAppToken));
                }
                if (DBG) {
                    Log.d(TAG, "onDeInitLibCompletion,  mCurAppToken != null is " + (mCurAppToken != null));
                }
                // Example: exit clears the token, so null equals nothing and the failure branch
                // runs; an IP change deinitializes with null while A is stored, so init restarts
                // with A.
                if (!isTokenEqualsForTunnel(deAppToken, mCurAppToken) && mCurAppToken != null) {
                    String appData = null;
                    UserContext userContext = HomeCloudManager.getInstance().getUserContext();
                    if (userContext != null) {
                        appData = userContext.getAppData();
                    } else {
                        Log.e(TAG, "onDeInitLibCompletion, userContext is null");
                    }
                    mInitTask = new InitTask(mCurAppToken, appData);
                    mInitTask.sendInitRequest();
                } else {
                    Log.d(TAG, "onDeInitLibCompletion mTunnelConnections.size():"+mTunnelConnections.size());
                    Iterator<TunnelConnection> iter = mTunnelConnections.values().iterator();
                    while (iter.hasNext()) {
                        TunnelConnection connection = iter.next();
                        if (!connection.isCancel() && connection.isStartedToConnection() && connection.isStateNone()) {
                            setConnectionState(connection, -1);
                            sendConnectResult(connection, false);
                        }

                    }
                }
            }

        });

    }

    /**
     * Logs the make-call duration from startMakeCall, and on failure a second entry with code 8.
     * On the main looper, a cancelled connection is hung up and then removed in
     * onHangUpCallCompletion. Otherwise a success sets state 3, and a failure sets state -1 and
     * may deinit the library, before the result goes to listeners.
     */
    public void onMakeCallCompletion(String user_id, final String device_id, final boolean bSuccess, String strIceInfo, final int statusCode, final int nat_type, final int tnl_type, final int inst_id) {
        if (DBG) {
            Log.d(TAG, "onMakeCallCompletion bSuccess=" + bSuccess);
            Log.d(TAG, "onMakeCallCompletion user_id=" + user_id);
            Log.d(TAG, "onMakeCallCompletion device_id=" + device_id);
            Log.d(TAG, "onMakeCallCompletion strIceInfo=" + strIceInfo);
            Log.d(TAG, "onMakeCallCompletion statusCode=" + statusCode);
            Log.d(TAG, "onMakeCallCompletion nat_type=" + nat_type);
            Log.d(TAG, "onMakeCallCompletion tnl_type=" + tnl_type);
            Log.d(TAG, "onMakeCallCompletion inst_id=" + inst_id);
        }

	long usedForMakeCall = System.currentTimeMillis() - startMakeCall;
	SimpleDateFormat sDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	String date = sDateFormat.format(new Date());
	String natType = Integer.toString(nat_type);
	String tunnelType = Integer.toString(tnl_type);
	if(bSuccess) {
	   SendLogHelper.getSendLogHelperInstance().sendLog("makecall", device_id, statusCode, "", date, usedForMakeCall, natType, tunnelType);
	} else {
	   SendLogHelper.getSendLogHelperInstance().sendLog("makecall", device_id, statusCode, "", date, usedForMakeCall, natType, tunnelType);
	   SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", device_id, 8, "", date, usedForMakeCall, natType, tunnelType);
	}

        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                TunnelConnection connection = mTunnelConnections.get(device_id);
                if (connection != null) {
                    // The call may have succeeded after closeConnection cancelled it, so it is
                    // hung up rather than reported.
                    if (connection.isCancel()) {
                        startHangup(connection);
                    } else {
                        if (bSuccess) {
                            setConnectionState(connection, 3);
                        } else {
                            setConnectionState(connection, -1);
                            tunnelDeinitWhenNoTransfer();
                        }
                        sendConnectResult(connection, bSuccess);
                    }

                }

            }
        });
    }

    /**
     * On the main looper, finds the connection by device ID, or else by call ID, and clears its
     * call ID. A cancelled one is removed, releasing its port to any waiting connection. A started
     * one, after a forced reconnect or a timeout with reconnect, gets state 0 and the same wake-up
     * decision as connect. Any other gets state 0 or -1 by bSuccess and a possible library deinit,
     * and its failure goes straight to listeners, bypassing sendConnectResult's started check.
     */
    public void onHangUpCallCompletion(final String user_id, final String device_id, final boolean bSuccess, final int call_id, final int inst_id) {
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (DBG) {
                    Log.d(TAG, "---- onHangUpCallCompletion start ---- ");
                }
                if (DBG) {
                    Log.d(TAG, "  device_id =" + device_id);
                }
                if (DBG) {
                    Log.d(TAG, "  bSuccess =" + bSuccess);
                }
                if (DBG) {
                    Log.d(TAG, "  user_id =" + user_id);
                }
                if (DBG) {
                    Log.d(TAG, "  call_id =" + call_id);
                }
                if (DBG) {
                    Log.d(TAG, "  inst_id =" + inst_id);
                }
                // The call-ID fallback covers replies whose device ID matches no key in the map.
                TunnelConnection connection = mTunnelConnections.get(device_id);
                if (connection == null) {
                    Log.d(TAG, "onHangUpCallCompletion mTunnelConnections.size():"+mTunnelConnections.size());
                    Iterator<TunnelConnection> iter = mTunnelConnections.values().iterator();
                    while (iter.hasNext()) {
                        TunnelConnection c = iter.next();
                        int callId = c.getCallId();
                        if (DBG) {
                            Log.d(TAG, "onHangUpCallCompletion, connection.getCallId()=" + callId + ", connection.getRemoteDeviceId()" + c.getRemoteDeviceId());
                        }
                        if (callId == call_id) {
                            connection = c;
                            break;
                        }
                    }
                }
                if (DBG) {
                    Log.d(TAG, "  connection=" + connection);
                }
                if (connection != null) {
                    if (DBG) {
                        Log.d(TAG, "  connection.isCancel()=" + connection.isCancel());
                    }
                    if (DBG) {
                        Log.d(TAG, "  connection.isStartedToConnection()=" + connection.isStartedToConnection());
                    }
                    setConnectionCallId(connection, -1);

                    if (connection.isCancel()) {
                        removeConnection(connection);
                    } else if (connection.isStartedToConnection()) {
                        if (DBG) {
                            Log.d(TAG, "  mIsInited    =" + mIsInited);
                        }
                        if (DBG) {
                            Log.d(TAG, "  isIniting()  =" + isIniting());
                        }
                        if (DBG) {
                            Log.d(TAG, "  isDeIniting()=" + isDeIniting());
                        }
                        if (DBG) {
                            Log.d(TAG, "  mCurAppToken != null is " + (mCurAppToken != null));
                        }
                        setConnectionState(connection, 0);
                        if (isIniting()) {
                        } else if (isDeIniting()) {
                            if (mCurAppToken == null || isTokenEqualsForTunnel(mDeInitTask.getAppToken(), mCurAppToken)) {
                                sendConnectResult(connection, false);
                            }
                        } else if (mIsInited) {
                            startWakingUp(connection);
                        } else {
                            sendConnectResult(connection, false);
                        }
                    } else {
                        if (bSuccess) {
                            setConnectionState(connection, 0);
                        } else {
                            setConnectionState(connection, -1);
                        }
                        tunnelDeinitWhenNoTransfer();
                        for (TunnelConnectionManagerCallback cb : mCallbacks) {
                            cb.onConnectResult(connection, false);
                        }
                    }

                    if (DBG) {
                        Log.d(TAG, "---- onHangUpCallCompletion end ---- ");
                    }
                }

            }

        });

    }

    /**
     * On the main looper, ignores connections already removed or cancelled. A successful wake-up
     * moves on to making the call; a failed one sets state -1 and reports the failure.
     */
    @Override
    public void onConnectionWakeUp(final TunnelConnection connection, final boolean bSuccess) {
        if (DBG) {
            Log.d(TAG, "onConnectionWakeUp connection=" + connection.getRemoteDeviceId());
            Log.d(TAG, "onConnectionWakeUp bSuccess=" + bSuccess);
        }
        getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (mTunnelConnections.containsKey(connection.getRemoteDeviceId())) {
                    if (!connection.isCancel()) {
                        if (bSuccess) {
                            startMakingCall(connection);
                        } else {
                            setConnectionState(connection, -1);
                            sendConnectResult(connection, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends init only when the token parses as valid and the manager is neither inited nor in an
     * init or deinit. The request carries mCurAppToken, which is what connect passes in, and the
     * start time is kept for the duration log.
     */
    public void tunnelInit(String token) {
        if (token != null) {
            AppToken parsedToken = AppToken.parse(token);
            if (parsedToken.isValid() && !mIsInited && !isIniting() && !isDeIniting()) {
		startNatInit = System.currentTimeMillis();
                String appData = null;
                UserContext userContext = HomeCloudManager.getInstance().getUserContext();
                if (userContext != null) {
                    appData = userContext.getAppData();
                } else {
                    Log.e(TAG, "tunnelInit, userContext is null");
                }
                mInitTask = new InitTask(mCurAppToken, appData);
                mInitTask.sendInitRequest();
            }
        }

    }
    /**
     * Start time of the latest init request, read by onInitLibCompletion.
     */
    long startNatInit;


    /**
     * Deinitializes the library once no connection is connected, making a call or waking; any such
     * connection ends the scan early. Otherwise, if inited, one deinit is sent with the current
     * token per distinct instance ID. An empty map does nothing.
     */
    private void tunnelDeinitWhenNoTransfer() {
        Log.d(TAG, "tunnelDeinitWhenNoTransfer mTunnelConnections.size:" + mTunnelConnections.size());
        if (mTunnelConnections.size() > 0) {
            ArrayList<Integer> instIDList = new ArrayList<Integer>();
            Iterator<TunnelConnection> iterable = mTunnelConnections.values().iterator();
            while (iterable.hasNext()) {
                TunnelConnection connection = iterable.next();
                if(!instIDList.contains(connection.getInstId())) {
                    instIDList.add(connection.getInstId());
                }
                if (connection.isConnected() || connection.isMakeingCall() || connection.isWakingUp()) {
                    return;
                }
            }
            if (mIsInited) {
                mIsInited = false;
                int len = instIDList.size();
                Log.d(TAG, "tunnelDeinitWhenNoTransfer len:" + len);
                for (int i = 0; i < len; i++) {
                    mDeInitTask = new DeInitTask(mCurAppToken, instIDList.get(i), false);
                    mDeInitTask.sendDeInitRequest();
                }
            }
        }
    }

    /**
     * Token and app data of one init request; the reply handler compares its token with
     * mCurAppToken.
     */
    private class InitTask {

        String appToken = null;
        String appData = null;

        public InitTask(String token, String appData) {
            appToken = token;
            this.appData = appData;
        }

        public String getAppToken() {
            return appToken;
        }

        /**
         * Sends message code 1 with the token and app data. If the service messenger is not yet
         * available, it first sends code 111 through the local messenger and polls for the service
         * messenger in the background. onPostExecute then runs on the main thread and either sends
         * the init or calls failToInitLib(false). Other send errors are only logged.
         */
        public void sendInitRequest() {
            Log.d(TAG, "InitTask sendInitRequest appToken set:" + (appToken != null) + ", appData:" + appData);
            try {
                Log.d(TAG, "InitTask send msg!");
                if(CloudStorageService.getTunnelConnectionServiceMessenger() == null) {
                    Message msg = Message.obtain(null, 111);
                    CloudStorageService.getTunnelConnectionMessenger().send(msg);
                    new AsyncTask<Void, Long, Boolean>() {
                        private boolean result = false;

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                int counter = 0;
                                // Counter values 0 through 9 pass the check, so at most 10 sleeps
                                // of 500 ms, 5000 ms in all, happen before giving up.
                                while(CloudStorageService.getTunnelConnectionServiceMessenger() == null && counter <= 9) {
                                    counter++;
                                    Thread.sleep(500);
                                }
                                if(DBG){Log.d(TAG, "counter:"+counter);}
                                result = true;
                            } catch (InterruptedException e) {
                                Log.e(TAG, "executeShare error:"+e.toString());
                            } catch (Exception e) {
                                Log.e(TAG, "executeShare Exception error:"+e.toString());
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // The background result is not used; only whether the messenger exists
                            // now decides the path.
                            if(CloudStorageService.getTunnelConnectionServiceMessenger() == null) {
                                failToInitLib(false);
                            } else {
                                try {
                                    TunnelConnectionMsgObj paraObj = new TunnelConnectionMsgObj();
                                    paraObj.setToken(appToken);
                                    paraObj.setAppData(appData);
                                    Message msg = Message.obtain(null, 1);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("bundle_key_msgobj", paraObj);
                                    msg.setData(bundle);
                                    msg.replyTo = CloudStorageService.getTunnelConnectionMessenger();
                                    CloudStorageService.getTunnelConnectionServiceMessenger().send(msg);
                                } catch (Exception e) {
                                    Log.e(TAG, "sendInitRequest onPostExecute Exception:"+e.toString());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    TunnelConnectionMsgObj paraObj = new TunnelConnectionMsgObj();
                    paraObj.setToken(appToken);
                    paraObj.setAppData(appData);
                    Message msg = Message.obtain(null, 1);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bundle_key_msgobj", paraObj);
                    msg.setData(bundle);
                    msg.replyTo = CloudStorageService.getTunnelConnectionMessenger();
                    CloudStorageService.getTunnelConnectionServiceMessenger().send(msg);
                }

            } catch (Exception e) {
                Log.e(TAG, "sendInitRequest Exception:"+e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Token, instance ID and deinit-all flag of one deinit request; every caller shown passes
     * false for the flag.
     */
    private class DeInitTask {
        String appToken = null;
        int inst_id = 0;
        boolean bDeInitAll = false;

        public DeInitTask(String token, int instId, boolean isDeInitAll) {
            appToken = token;
            inst_id = instId;
            bDeInitAll = isDeInitAll;
        }

        public String getAppToken() {
            return appToken;
        }

        /**
         * Sends message code 2 with these values and the local messenger as reply target; the
         * reply comes to onDeInitLibCompletion, and send errors are only logged.
         */
        public void sendDeInitRequest() {
            Log.d(TAG, "InitTask sendDeInitRequest");
            TunnelConnectionMsgObj paraObj = new TunnelConnectionMsgObj();
            paraObj.setToken(appToken);
            paraObj.setInstId(inst_id);
            paraObj.setbDeInitAll(bDeInitAll);
            Message msg = Message.obtain(null, 2);
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle_key_msgobj", paraObj);
            msg.setData(bundle);
            msg.replyTo = CloudStorageService.getTunnelConnectionMessenger();

            try {
                CloudStorageService.getTunnelConnectionServiceMessenger().send(msg);
            } catch (Exception e) {
                Log.e(TAG, "sendDeInitRequest e.toString():" + e.toString());
            }
        }
    }

}
