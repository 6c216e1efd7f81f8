/*
 * Keeps one process-wide registry of tunnel connections keyed by device id, each bound to one of
 * four pairs of local ports chosen at construction by probing a port with a ServerSocket. Callers
 * get a connection from getTunnelConnection and then call connect, which starts init via
 * InitRequest, a wake-up, or a make-call or hang-up message sent through CloudStorageService's
 * client messenger. closeConnection and exit tear connections down, and a removal can hand its
 * freed port slot to a waiting connection. Incoming callbacks (init, make-call, wake-up, timeout
 * and others) are re-posted as task objects onto a main-looper Handler, some after timing reports
 * go to HttpClientManager. The flags isInited, initTask and deInitTask are shared by all of these
 * and decide whether a connection wakes up, starts init, waits or fails at once.
 */
package com.teltario.service.cloudstorage.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.task.HttpClientManager;
import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton reached through INSTANCE; it implements WakeUpCallback so that startWakingUp can pass
 * itself to wakeUp and receive onWakeUp afterwards.
 */
public class TunnelConnectionManager extends TunnelConnectionBase implements WakeUpCallback {

    private static final String TAG = "TunnelConnectionManager.java";
    /**
     * Gates only the verbose log blocks; several Log.d calls below are unconditional and always
     * run.
     */
    static final boolean DEBUG = HcConstants.enabled;
    /**
     * Created eagerly, so the first use of the class runs the port probing in the constructor,
     * with up to 275 socket binds.
     */
    public static final TunnelConnectionManager INSTANCE = new TunnelConnectionManager();
    /**
     * Set by tunnelInit and read by onInitLibCompletion to report elapsed milliseconds.
     */
    long initStartTime;
    /**
     * One value shared by all connections: each startMakingCall overwrites it, and
     * onMakeCallCompletion measures from the latest write.
     */
    long callStartTime;
    /**
     * Passed to InitRequest and DeInitRequest and compared against deInitTask's token to decide
     * whether a waiting connection should fail; changed through setAppToken2.
     */
    String appToken;
    /**
     * Created lazily by getHandler; volatile is required for its double-checked locking.
     */
    private volatile Handler mainHandler;
    /**
     * A non-null value is read as "init in progress" by isIniting2, which blocks new init,
     * wake-ups and failures in connect and removeConnection.
     */
    volatile InitRequest initTask;
    /**
     * A non-null value is read as "deinit in progress" by isDeIniting2; after several
     * DeInitRequests it holds the last one built.
     */
    volatile DeInitRequest deInitTask;
    volatile boolean isInited;
    /**
     * Keyed by device id. Only getTunnelConnection locks on this around its lookup and insert.
     * Stopped connections can stay here and still count in size(), but they do not hold a port
     * slot.
     */
    HashMap<String, TunnelConnection> connections;
    /**
     * Notified in registration order by sendConnectResult, removeConnection and onDestroy.
     */
    ArrayList<TunnelListener> connectionListeners;
    /**
     * Port numbers kept as strings. Index i of this array and of secondaryPorts together form one
     * slot, and a connection's getPorts()[0] is matched against these entries to tell which slot
     * it holds.
     */
    private final String[] primaryPorts;
    private final String[] secondaryPorts;

    /**
     * Picks one block of getPortCount() consecutive ports for each array by probing only the
     * block's first primary port.
     */
    private TunnelConnectionManager() {
        appToken = null;
        mainHandler = null;
        initTask = null;
        deInitTask = null;
        isInited = false;
        connections = new HashMap<String, TunnelConnection>();
        connectionListeners = new ArrayList<TunnelListener>();

        // With getPortCount() returning 4, each array holds 4 entries and blocks are spaced 4
        // ports apart.
        final int portCount = getPortCount();
        primaryPorts = new String[portCount];
        secondaryPorts = new String[portCount];

        boolean flag;
        int port;
        int port_2nd;
        // Block i starts at 5560 + 4i for primary and 6671 + 4i for secondary; for example, if
        // 5560 cannot be bound, i = 1 gives 5564..5567 and 6675..6678.
        for (int i = 0; i < 275; i++) {
            port = i * portCount + 5560;
            port_2nd = i * portCount + 6671;

            // Only the first primary port is checked; the other three primary ports and all
            // secondary ports of the block are assigned without a probe.
            flag = isPortAvailable(port);

            Log.d(TAG, "TunnelConnectionManager port:" + port + ", i:" + i + ", flag:" + flag);

            if (flag) {
                for (int j = 0; j < portCount; j++) {
                    primaryPorts[j] = (port + j) + "";
                    secondaryPorts[j] = (port_2nd + j) + "";
                }
                // Stops at the first block whose first port bound, so earlier blocks are
                // preferred.
                break;
            }
        }
    }

    /**
     * Returns true only if a ServerSocket could bind the port; any exception, such as the port
     * being in use, yields false after printing its stack trace.
     */
    private boolean isPortAvailable(int port) {
        boolean flag = false;
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(port);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (serverSocket != null)
                    serverSocket.close();
            } catch (Exception e2) {
            }
        }
        return flag;
    }

    /**
     * Null-aware equality: both null gives true, exactly one null gives false, otherwise
     * String.equals decides; for example ("A", null) is false and (null, null) is true.
     */
    boolean isAppTokenEqualsForTunnel(String s1, String s2) {
        boolean isEquals = true;
        if (s1 != null || s2 != null) {
            if (s1 != null && s2 != null) {
                if (!s2.equals(s1))
                    isEquals = false;
            } else {
                isEquals = false;
            }
        }
        return isEquals;
    }

    /**
     * 呼叫此功能來掛斷連線。
     *
     * @param connection 欲掛斷的連線
     */
    final void startHangup(TunnelConnection connection) {
        // The log block guards against a null connection, but the steps after it call connection
        // methods directly, so callers must pass a non-null connection.
        if (DEBUG) {
            Log.d(TAG, "  ---- startHangup start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if (connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getDeviceId());
                Log.d(TAG, "  isCancel=" + connection.isStopRequested());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  CallId=" + connection.getCallId());
                Log.d(TAG, "  instId=" + connection.getResultCode());
            }
            Log.d(TAG, "  mIsInited    =" + isInited);
            Log.d(TAG, "  isIniting()  =" + isIniting2());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting2());
            Log.d(TAG, "  ---- startHangup end ----  ");
        }

        // Status 4 is set before the message is built, so it is recorded even if sending fails.
        setStatus(connection, 4);
        // The message names the call by its call id and carries getResultCode() as the instance
        // id.
        TunnelConnectionMsgObj connectionMsgObj = new TunnelConnectionMsgObj();
        connectionMsgObj.setCallId(connection.getCallId());
        connectionMsgObj.setInstId(connection.getResultCode());
        // Message code 4 is used for hang-up, and replyTo lets the receiver answer on the
        // service's handler messenger.
        Message msg = Message.obtain(null, 4);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", connectionMsgObj);
        msg.setData(data);
        msg.replyTo = CloudStorageService.getHandlerMessenger(); // used for
        // reply
        try {
            // A send failure is only logged; the connection keeps status 4 and no listener is
            // told.
            CloudStorageService.getClientMessenger().send(msg);
        } catch (Exception e) {
            Log.e(TAG, "startHangup e.toString():" + e.toString());
        }
    }

    /**
     * Reports a connect outcome at most once per readiness: listeners are called only while the
     * connection is marked ready. The debug block dereferences connection, so it must not be null.
     */
    final void sendConnectResult(TunnelConnection connection, boolean bSucess) {
        if (DEBUG) {
            Log.d(TAG, "  ---- sendConnectResult start ----  ");
            Log.d(TAG, "  deviceID=" + connection.getDeviceId());
            Log.d(TAG, "  bSuccess  =" + bSucess);
            Log.d(TAG, "  isCancel=" + connection.isStopRequested());
            Log.d(TAG, "  isConnected=" + connection.isConnected());
            Log.d(TAG, "  isStartedToConnection()=" + connection.isReady());
            Log.d(TAG, "  mIsInited    =" + isInited);
            Log.d(TAG, "  isIniting()  =" + isIniting2());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting2());
            Log.d(TAG, "  instId=" + connection.getResultCode());
            Log.d(TAG, "  ---- sendConnectResult end ----  ");
        }

        if (connection.isReady()) {
            // Ready is cleared before the listeners run, so a second call, including one made from
            // a listener, reports nothing until setReady(…, true) is called again.
            setReady(connection, false);
            for (TunnelListener connectionListener : connectionListeners) {
                connectionListener.onTunnelStatus(connection, bSucess);
            }
        }
    }

    /**
     * 呼叫此功能開始連線。
     *
     * @param connection 欲連線的連線
     */
    final void startMakingCall(TunnelConnection connection) {
        if (DEBUG) {
            Log.d(TAG, "  ---- startMakingCall start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if (connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getDeviceId());
                Log.d(TAG, "  isCancel=" + connection.isStopRequested());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  instId=" + connection.getResultCode());
            }
            Log.d(TAG, "  mIsInited    =" + isInited);
            Log.d(TAG, "  isIniting()  =" + isIniting2());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting2());
            Log.d(TAG, "  ---- startMakingCall end ----  ");
        }

        // Start time for the duration reported in onMakeCallCompletion.
        callStartTime = System.currentTimeMillis();

        setStatus(connection, 2);

        // The session id is sent as the "from" device and the target device id as "to", together
        // with both local ports of the connection's slot.
        TunnelConnectionMsgObj connectionMsgObj = new TunnelConnectionMsgObj();
        connectionMsgObj.setFromDeviceId(connection.getSessionId());
        connectionMsgObj.setToDeviceId(connection.getDeviceId());
        connectionMsgObj.setHttpLocalPort(connection.getFirstPort());
        connectionMsgObj.setHttpsLocalPort(connection.getSecondPort());
        connectionMsgObj.setInstId(connection.getResultCode());

        // Message code 3 asks for a call, unlike code 4 used by startHangup; replies come back
        // through the handler messenger.
        Message msg = Message.obtain(null, 3);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", connectionMsgObj);
        msg.setData(data);
        msg.replyTo = CloudStorageService.getHandlerMessenger(); // used for
        // reply
        try {
            CloudStorageService.getClientMessenger().send(msg);
        } catch (Exception e) {
            Log.e(TAG, "startMakingCall e.toString():" + e.toString());
        }
    }

    /**
     * Marks the connection with status 1 and clears its call id to -1 before the wake-up. Passing
     * this as the callback makes the result arrive at onWakeUp, which posts a TunnelStopTask.
     */
    final void startWakingUp(TunnelConnection connection) {
        if (DEBUG) {
            Log.d(TAG, "startWakingUp connection id=" + connection.getDeviceId()
                    + ", instId:" + connection.getResultCode());
        }
        setStatus(connection, 1);
        setCallId(connection, -1);
        wakeUp(connection, 30L, this);
    }

    /**
     * 呼叫此功能以移除連線。
     *
     * @param connection 欲移除的連線
     */
    final void removeConnection(TunnelConnection connection) {
        if(DEBUG) {
            Log.d(TAG, "  ---- removeConnection start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if (connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getDeviceId());
                Log.d(TAG, "  isCancel=" + connection.isStopRequested());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  instId=" + connection.getResultCode());
            }
            Log.d(TAG, "  mIsInited    =" + isInited);
            Log.d(TAG, "  isIniting()  =" + isIniting2());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting2());
            Log.d(TAG, "  ---- removeConnection end ----  ");
        }
        // Removal by device id frees the connection's port slot for getFreePortIndex; listeners
        // then learn of the change.
        connections.remove(connection.getDeviceId());
        for (TunnelListener listener : this.connectionListeners) {
            listener.onTunnelChanged(connection);
        }

        Log.d(TAG, "removeConnection mTunnelConnections.size():" + connections.size());
        // Offers the freed slot to the first waiting connection found (not stopped, same primary
        // port, idle and ready); HashMap order decides which one is first. If an init is running,
        // nothing happens. During deinit the connection is failed when no token is set or the
        // deinit token matches the current one. When inited it wakes up, and otherwise it is
        // failed. Only one connection is handled because of the break.
        for (TunnelConnection connectionTemp : connections.values()) {
            if (!connectionTemp.isStopRequested() && connectionTemp.getPorts()[0].equals(connection.getPorts()[0]) && connectionTemp.isIdle() && connectionTemp.isReady()) {
                if (!isIniting2()) {
                    if (isDeIniting2()) {
                        if ((appToken == null) || isAppTokenEqualsForTunnel(deInitTask.getAppToken(), appToken))
                            sendConnectResult(connectionTemp, false);
                    } else if (isInited) {
                        startWakingUp(connectionTemp);
                    } else {
                        sendConnectResult(connectionTemp, false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the lowest slot index whose primary port is not used by any connection still
     * running, or -1 when all four are taken. For example, with live connections on 5560 and 5561,
     * the result is 2. A stopped connection on 5560 would not block slot 0.
     */
    private int getFreePortIndex() {
        int index = -1;
        final int portCount = getPortCount();
        for (int i = 0; i < portCount; i++) {
            String port = this.primaryPorts[i];
            Log.d(TAG, "getFreePortIndex mTunnelConnections.size():" + connections.size());
            boolean isAvailable = true;
            for (TunnelConnection conn : connections.values()) {
                if (!conn.isStopRequested() && conn.getPorts()[0].equals(port)) {
                    isAvailable = false;
                    break;
                }
            }

            if (isAvailable) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Frees a port slot for a new connection by closing one existing connection and returning it
     * so its ports can be reused. It first looks for a connection that is unstarted and not
     * stopped, then for any connection not stopped. It returns null when the map is empty or every
     * connection is already stopped.
     */
    private TunnelConnection closeFirstAvailableConnection() {
        TunnelConnection closingConnection = null;
        if (DEBUG) {
            Log.d(TAG, "closeFirstAvailableConnection start");
        }
        if (DEBUG) {
            Log.d(TAG, "closeFirstAvailableConnection find connection step1");
        }
        Log.d(TAG, "closeFirstAvailableConnection mTunnelConnections.size():" + connections.size());
        for (TunnelConnection connection : connections.values()) {
            if (!connection.isStopRequested() && connection.isUnstarted()) {
                if (DEBUG) {
                    Log.d(TAG, "find connection deivceID=" + connection.getDeviceId());
                }
                // The break right after closeConnection is needed because closing can call
                // removeConnection, which changes the map being iterated; continuing the loop
                // would throw ConcurrentModificationException.
                closeConnection(connection);
                closingConnection = connection;
                break;
            }
        }

        if (closingConnection == null) {
            if (DEBUG) {
                Log.d(TAG, "closeFirstAvailableConnection find connection step2");
            }
            for (TunnelConnection connection : connections.values()) {
                if (!connection.isStopRequested()) {
                    if (DEBUG) {
                        Log.d(TAG, "find connection deivceID=" + connection.getDeviceId());
                    }

                    closingConnection = connection;
                    closeConnection(connection);
                    break;
                }
            }
        }

        return closingConnection;
    }

    /**
     * All callback tasks are posted to a Handler on the main looper, so they run one at a time on
     * the main thread in posting order.
     */
    private Handler getHandler() {
        if (mainHandler == null) {
            synchronized (this) { // double-checked locking
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    /**
     * Starts deinit only when no connection is connected, established or connecting. It collects
     * the distinct result codes and sends one DeInitRequest for each. For example, codes 0, 0 and
     * 1 give two requests. The loop stops at the first live connection, and the method then
     * returns without doing anything. An empty map also does nothing.
     */
    final void tunnelDeinitWhenNoTransfer() {
        Log.d(TAG, "tunnelDeinitWhenNoTransfer mTunnelConnections.size:" + connections.size());
        if (connections.size() > 0) {
            boolean someSocketAlive = false;
            ArrayList<Integer> resultCodes = new ArrayList<Integer>();
            for (TunnelConnection connection : connections.values()) {
                if (!resultCodes.contains(connection.getResultCode()))
                    resultCodes.add(connection.getResultCode());

                if ((connection.isConnected()) || (connection.isEstablished()) || (connection.isConnecting())) {
                    someSocketAlive = true;
                    break;
                }
            }
            if (someSocketAlive)
                return;
            // Clearing isInited before sending means a later connect will start a new init instead
            // of waking up.
            if (isInited) {
                this.isInited = false;
                int len = resultCodes.size();
                Log.d(TAG, "tunnelDeinitWhenNoTransfer len:" + len);
                for (int i = 0; i < len; i++) {
                    deInitTask = new DeInitRequest(this, appToken, resultCodes.get(i), false);
                    deInitTask.sendDeInitRequest();
                }
            }
        }
    }

    /**
     * Returns the existing connection for deviceId or creates and registers a new one. A null
     * userId or deviceId gives null. An existing connection that was stopped raises 6004 instead
     * of being replaced, so callers must wait for it to be removed.
     */
    public TunnelConnection getTunnelConnection(CloudClient user, String userId, String deviceId) throws HcOperationException {
        TunnelConnection connection = null;
        if ((userId == null) || (deviceId == null))
            return connection;

        if (DEBUG) {
            Log.d(TAG, "  ---- getTunnelConnection start ----  ");
            Log.d(TAG, "  userId=" + userId);
            Log.d(TAG, "  deviceId=" + deviceId);
            Log.d(TAG, "  mCurAppToken=" + appToken);
            Log.d(TAG, "  mIsInited    =" + isInited);
            Log.d(TAG, "  isIniting()  =" + isIniting2());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting2());
        }

        synchronized (this) {
            connection = connections.get(deviceId);
            Log.d(TAG, "  connection()=" + connection);
            if (connection != null) {
                Log.d(TAG, "  connection isCancel=" + connection.isStopRequested());
                Log.d(TAG, "  connection isConnected=" + connection.isConnected());
                if (connection.isStopRequested()) {
                    throw new HcOperationException(6004, "the connection has been canceled.");
                }
            } else {
                int freeIndex = getFreePortIndex();
                Log.d(TAG, "  freeIndex=" + freeIndex);

                if (freeIndex >= 0) {
                    // A new connection takes the free slot's primary and secondary ports as a
                    // pair.
                    connection = new TunnelConnection(user, userId, deviceId, new String[]{primaryPorts[freeIndex], secondaryPorts[freeIndex]});
                } else {
                    // When every slot is taken, one connection is closed and the new connection
                    // reuses its ports. Both connections can briefly name the same ports, because
                    // a connected one is only sent a hang-up here.
                    connection = closeFirstAvailableConnection();
                    connection = new TunnelConnection(user, userId, deviceId, connection.getPorts());
                }
                // Registered at once, so a second call for the same device returns this same
                // object.
                connections.put(deviceId, connection);
                if (DEBUG) {
                    Log.d(TAG, "  ---- getTunnelConnection end ----  ");
                }
            }
        }
        return connection;
    }

    /**
     * Null is ignored. Duplicates are not checked, so a listener added twice is notified twice.
     */
    public void addConnectionListener(TunnelListener listener) {
        if (listener != null)
            connectionListeners.add(listener);
    }

    /**
     * Result of the wakeUp started in startWakingUp; the work is moved to the main thread as a
     * TunnelStopTask.
     */
    @Override
    public void onWakeUp(TunnelConnection connection, boolean bSuccess) {
        if (DEBUG) {
            Log.d(TAG, "onConnectionWakeUp connection=" + connection.getDeviceId());
            Log.d(TAG, "onConnectionWakeUp bSuccess=" + bSuccess);
        }
        getHandler().post(new TunnelStopTask(this, connection, bSuccess));
    }

    /**
     * Called when a tunnel times out.
     *
     * @param userId     The user id
     * @param callId     The call id
     * @param instanceId instance id
     */
    public void onTunnelTimeOut(String userId, int callId, boolean postpone, int instanceId) {
        // userId and instanceId only go to the log; the task gets the call id and the postpone
        // flag.
        if (DEBUG) {
            Log.d(TAG, "onTunnelTimeOut, call_id = " + callId + "mIsInited=" + isInited + ", inst_id:" + instanceId);
        }
        getHandler().post(new TunnelTimeoutTask(this, callId, postpone));
    }

    /**
     * Called when an IP change is reported.
     *
     * @param userId     The user id
     * @param encDevId   The device id
     * @param instanceId instance id
     */
    public void onIPChanged(String userId, String encDevId, int instanceId) {
        if (DEBUG) {
            Log.d(TAG, "onIPChanged, device_id = " + encDevId + ", inst_id:" + instanceId);
        }
        // The instance id is the only argument the posted SyncRunnable receives.
        getHandler().post(new SyncRunnable(this, instanceId));

    }

    /**
     * Called when call ID is ready after a call is made
     *
     * @param userId     The user id
     * @param encDevId   The device id
     * @param callId     The call id
     * @param instanceId instance id
     */
    public void onCallIdReady(String userId, String encDevId, int callId, int instanceId) {
        if (DEBUG) {
            Log.d(TAG, "onCallIdReady, device_id = " + encDevId + " iCallID = " + callId + ", inst_id:" + instanceId);
        }
        // The device id and call id are handed to TunnelStateTask on the main thread.
        getHandler().post(new TunnelStateTask(this, encDevId, callId));

    }

    /**
     * Called when NAT type is detected.
     *
     * @param userId      The user id
     * @param encDevId    The device id
     * @param strNATtype  NAT type
     * @param instanceId  instance id
     */
    public void onDetectNATtype(String userId, String encDevId, String strNATtype, int instanceId) {
        if (DEBUG) {
            Log.d(TAG, "onDetectNATtype, strNATtype = " + strNATtype + ", inst_id:" + instanceId);
        }
        // The NAT type string is forwarded unparsed to NatDetectTask.
        getHandler().post(new NatDetectTask(this, encDevId, strNATtype));
    }

    /**
     * Called on a call session event.
     *
     * @param userId   The user id
     * @param encDevId The device id
     * @param bSuccess Indicates whether the call is successful
     */
    public void onCallSessionEvent(String userId, String encDevId, boolean bSuccess, int instanceId, int callId) {
        // Forwards every argument without logging; the hang-up result is handled by
        // HangUpCompletionTask.
        getHandler().post(new HangUpCompletionTask(this, encDevId, bSuccess, userId, instanceId, callId));
    }

    public void onMakeCallCompletion(String userId, String encDevId, boolean bSuccess, String strIceInfo, int statusCode, int nat_type, int tnl_type, int instanceId) {
        if (DEBUG) {
            Log.d(TAG, "onMakeCallCompletion bSuccess=" + bSuccess);
            Log.d(TAG, "onMakeCallCompletion user_id=" + userId);
            Log.d(TAG, "onMakeCallCompletion device_id=" + encDevId);
            Log.d(TAG, "onMakeCallCompletion strIceInfo=" + strIceInfo);
            Log.d(TAG, "onMakeCallCompletion statusCode=" + statusCode);
            Log.d(TAG, "onMakeCallCompletion nat_type=" + nat_type);
            Log.d(TAG, "onMakeCallCompletion tnl_type=" + tnl_type);
            Log.d(TAG, "onMakeCallCompletion inst_id=" + instanceId);
        }
        // Duration since the latest startMakingCall, in milliseconds.
        long time = System.currentTimeMillis() - callStartTime;
        // The timestamp uses the device's default locale and time zone.
        String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String strNatType = Integer.toString(nat_type);
        String strTnlType = Integer.toString(tnl_type);
        // Both outcomes submit the same "makecall" report; failure also submits a "loginfinish"
        // report with code 8. The cancel task is posted after the reports in both cases.
        if (bSuccess) {
            // api name, device id, result code, result msg, created date, process period, nat type, tunnel type
            HttpClientManager.getInstance().submitTask("makecall", encDevId, statusCode, "", strTime, time, strNatType, strTnlType);
        }else {
            HttpClientManager.getInstance().submitTask("makecall", encDevId, statusCode, "", strTime, time, strNatType, strTnlType);
            // api name, device id, result code, result msg, created date, process period, nat type, tunnel type
            HttpClientManager.getInstance().submitTask("loginfinish", encDevId, 8, "", strTime, time, strNatType, strTnlType);
        }
        getHandler().post(new TunnelCancelTask(this, encDevId, bSuccess));
    }

    public void onDeInitLibCompletion(String userId, boolean bSuccess, int instanceId) {
        if (DEBUG) {
            Log.d(TAG, "onDeInitLibCompletion, user_id = " + userId
                    + " bSuccess = " + bSuccess + ", inst_id:" + instanceId);
        }
        // Only the success flag reaches DeInitCompletionTask.
        getHandler().post(new DeInitCompletionTask(this, bSuccess));
    }

    public void onInitLibCompletion(String userId, boolean bSuccess, boolean bSupported4Udp, int statusCode, String strTransID, int nat_type, int tnl_type, int instanceId) {
        if (DEBUG) {
            Log.d(TAG, "onInitLibCompletion, user_id = " + userId
                    + " bSuccess = " + bSuccess
                    + " supportedUdp = " + bSupported4Udp
                    + " statusCode = " + statusCode
                    + " nat_type = " + nat_type
                    + " tnl_type = " + tnl_type
                    + ", inst_id:" + instanceId);
        }
        // Duration since tunnelInit recorded initStartTime, in milliseconds.
        long time = System.currentTimeMillis() - initStartTime;
        String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String strNatType = Integer.toString(nat_type);
        String strTnlType = Integer.toString(tnl_type);
        // As with makecall, failure adds a "loginfinish" report, here with code 7, keyed by the
        // transaction id instead of a device id.
        if (bSuccess) {
            // api name, trans id, result code, result msg, created date, process period, nat type, tunnel type
            HttpClientManager.getInstance().submitTask("natinit", strTransID, statusCode, "", strTime, time, strNatType, strTnlType);
        }else {
            HttpClientManager.getInstance().submitTask("natinit", strTransID, statusCode, "", strTime, time, strNatType, strTnlType);
            // api name, trans id, result code, result msg, created date, process period, nat type, tunnel type
            HttpClientManager.getInstance().submitTask("loginfinish", strTransID, 7, "", strTime, time, strNatType, strTnlType);
        }
        // InitCompletionTask receives the UDP support flag and instance id as well as the outcome.
        getHandler().post(new InitCompletionTask(this, bSuccess, bSupported4Udp, instanceId));
    }

    public void onInitLibFailed(boolean bSuccess) {
        if (DEBUG) {
            Log.d(TAG, "failTonitLib, bSuccess = " + bSuccess);
        }
        // Moves the failure handling to the main thread as a ShutdownTask.
        getHandler().post(new ShutdownTask(this, bSuccess));
    }

    public boolean isIniting2() {
        return this.initTask != null;
    }

    /**
     * Returns whether the token changed, using isAppTokenEqualsForTunnel. When inited and given an
     * equal token, it returns false and leaves the init state untouched. For example, while inited
     * with "A", setting "A" returns false, but setting "B" stores it, clears isInited and returns
     * true. A null token when a token exists returns true and clears isInited. A null token when
     * none exists changes nothing.
     */
    public boolean setAppToken2(String token) {
        boolean isChanged = false;
        if (DEBUG) {
            Log.d(TAG, "  ---- setAppToken start ----  ");
            Log.d(TAG, "  mIsInited    =" + isInited);
            Log.d(TAG, "  isIniting()  =" + isIniting2());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting2());
            Log.d(TAG, "  ---- setAppToken end ----  ");
        }

        if ((token == null) && (appToken != null)) {
            isChanged = true;
            // On the null-token path, the stored token is replaced only while an init or deinit is
            // running.
            if (isIniting2()) {
                appToken = token;
            } else if (isDeIniting2()) {
                appToken = token;
            }
            isInited = false;
        } else if (token != null) {
            boolean isEquals = isAppTokenEqualsForTunnel(appToken, token);
            Log.d(TAG, "setAppToken() isEquals=" + isEquals);
            if (isIniting2()) {
                appToken = token;
            } else if (isDeIniting2()) {
                appToken = token;
            } else if (isInited) {
                if (isEquals)
                    return false;
                appToken = token;
            } else {
                appToken = token;
            }
            // Any non-null token other than an equal one while inited clears isInited, so the next
            // connect starts a fresh init.
            isInited = false;
            if (!isEquals)
                isChanged = true;
        }
        return isChanged;
    }

    public void removeConnectionListener(TunnelListener listener) {
        if (listener != null)
            connectionListeners.remove(listener);
    }

    /**
     * Does nothing for null or already stopped connections. stopTunnel runs first, before the
     * state checks. Idle, unstarted or connecting connections are removed at once, freeing their
     * slot. A connected one is sent a hang-up and stays in the map.
     */
    public void closeConnection(TunnelConnection connection) {
        if (DEBUG) {
            Log.d(TAG, "  ---- closeConnection start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if (connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getDeviceId());
                Log.d(TAG, "  isCancel=" + connection.isStopRequested());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  instId=" + connection.getResultCode());
            }
            Log.d(TAG, "  mIsInited    =" + isInited);
            Log.d(TAG, "  isIniting()  =" + isIniting2());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting2());
            Log.d(TAG, "  ---- closeConnection end ----  ");
        }

        if ((connection != null) && (!connection.isStopRequested())) {
            stopTunnel(connection);
            if ((connection.isIdle()) || (connection.isUnstarted()) || (connection.isConnecting())) {
                removeConnection(connection);
            } else if (connection.isConnected()) {
                startHangup(connection);
            }
            if (DEBUG) {
                Log.d(TAG, "  ---- closeConnection end ----  ");
            }
        }
    }

    /**
     * The flag forces a reconnect. The connection must come from getTunnelConnection. A stopped
     * connection raises 6004. A connected one reports success at once unless forced, and if forced
     * it is marked ready and hung up.
     */
    public void connect(TunnelConnection cn, boolean flag) throws HcOperationException {
        if (DEBUG) {
            Log.d(TAG, "  ---- connect start ----  ");
            Log.d(TAG, "  bforce  =" + flag);
            if (cn != null) {
                Log.d(TAG, "  deviceID=" + cn.getDeviceId());
                Log.d(TAG, "  isCancel=" + cn.isStopRequested());
                Log.d(TAG, "  isConnected=" + cn.isConnected());
                Log.d(TAG, "  state=" + cn.getState());
            }
            Log.d(TAG, "  mIsInited    =" + isInited);
            Log.d(TAG, "  isIniting()  =" + isIniting2());
            Log.d(TAG, "  isDeIniting()=" + isDeIniting2());
        }

        // A null connection returns silently instead of throwing.
        if (cn == null)
            return;

        if (cn.isStopRequested()) {
            throw new HcOperationException(6004, "the connection has been canceled.");
        } else {
            if ((cn.isConnected()) && (!flag)) {
                sendConnectResult(cn, true);
            } else if (cn.isConnected()) {
                setReady(cn, true);
                startHangup(cn);
            } else {
                // Marked ready first so that a later sendConnectResult, from here or from a
                // removal or wake-up, will reach the listeners.
                setReady(cn, true);
                if (cn.isUnstarted()) {
                    setStatus(cn, 0);
                }
                // With an init running nothing more happens here. Otherwise an inited manager
                // wakes an idle connection, and one not inited starts init. During a deinit for a
                // different non-null token the connection is left waiting; in any other deinit
                // case an idle connection is failed.
                if (!isIniting2()) {
                    if (!isDeIniting2()) {
                        if (this.isInited) {
                            if (cn.isIdle())
                                startWakingUp(cn);
                        } else {
                            tunnelInit(appToken);
                        }
                    } else if ((appToken != null) && !appToken.equals(deInitTask.getAppToken())) {
                    } else {
                        if (cn.isIdle()) {
                            sendConnectResult(cn, false);
                        }
                    }
                }
            }
            Log.d(TAG, "  ---- connect end ----  ");
        }
    }

    /**
     * Starts init only when the token is non-null, AppToken.parse finds it valid, and no init,
     * deinit or completed init is in place. This stops concurrent init requests. A missing user
     * context is logged and the request goes out with a null request id.
     */
    public void tunnelInit(String token) {
        if ((token != null) && AppToken.parse(token).isValid() && (!this.isInited) && (!isIniting2()) && (!isDeIniting2())) {
            initStartTime = System.currentTimeMillis();
            String requestId = null;
            CloudClient client = HomeCloudManager.getInstance().getUserContext();
            if (client != null) {
                requestId = client.getRequestId();
            } else {
                Log.e(TAG, "tunnelInit, userContext is null");
            }
            this.initTask = new InitRequest(this, appToken, requestId);
            this.initTask.sendInitRequest();
        }
    }

    /**
     * The transaction id is only logged; no state changes.
     */
    public void onTransIDReady(String userId, String deviceId, String transId, int instanceId) {
        if (DEBUG) {
            Log.d(TAG, "onTransIDReady, device_id = " + deviceId + " strTransID = " + transId + ", inst_id:" + instanceId);
        }
    }

    public boolean isDeIniting2() {
        return deInitTask != null;
    }

    /**
     * Clears isInited and drops every connection still running, setting each to status -1 and
     * notifying listeners. iterator.remove is what lets the loop delete while it traverses.
     * Stopped connections stay in the map.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy set mIsInited to false!");
        isInited = false;
        Iterator<TunnelConnection> iterator = connections.values().iterator();
        while (iterator.hasNext()) {
            TunnelConnection connection = iterator.next();
            if (!connection.isStopRequested()) {
                iterator.remove();
                setStatus(connection, -1);
                for (TunnelListener listener : this.connectionListeners) {
                    listener.onTunnelChanged(connection);
                }
            }
        }
    }

    /**
     * The number of port slots; the constructor's block spacing, the array sizes and
     * getFreePortIndex all depend on this value.
     */
    public int getPortCount() {
        return 4;
    }

    /**
     * Closes every running connection, then sends one DeInitRequest per distinct result code,
     * including those of stopped connections. These requests are sent whether or not isInited is
     * set.
     */
    public void exit() {
        Log.d(TAG, "exit mTunnelConnections.size():" + connections.size());
        ArrayList<Integer> resultCodes = new ArrayList<Integer>();
        // iterate over a copy, closing a connection may remove it from the map
        for (TunnelConnection connection : new ArrayList<TunnelConnection>(connections.values())) {
            if (!resultCodes.contains(connection.getResultCode()))
                resultCodes.add(connection.getResultCode());

            if (!connection.isStopRequested()) {
                closeConnection(connection);
            }
        }
        int len = resultCodes.size();
        Log.d(TAG, "exit len:" + len);
        for (int i = 0; i < len; i++) {
            deInitTask = new DeInitRequest(this, appToken, resultCodes.get(i), false);
            deInitTask.sendDeInitRequest();
        }

        // The token is cleared only after the DeInitRequests were built, so they still carry the
        // current token.
        setAppToken2(null);
    }

    /**
     * The tunnel connections of the current user: how many are open, and the reset that closes
     * them when the user's session ends.
     */
    static class ConnectionStats {
        /**
         * Counts every entry in the map, including stopped connections that have not been removed
         * yet.
         */
        static int getConnectionCount() {
            return INSTANCE.connections.size();
        }

        /**
         * Delegates to exit, so it closes connections, sends deinit requests and clears the token.
         */
        static void reset() {
            INSTANCE.exit();
        }
    }
}
