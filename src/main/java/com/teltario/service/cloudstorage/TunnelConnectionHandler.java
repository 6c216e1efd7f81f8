/*
 * Receives reply messages from the tunnel connection layer and routes each by its what code (101
 * to 111) to a callback on TunnelConnectionManager.INSTANCE. Most codes carry a
 * TunnelConnectionMsgObj parcelable under the bundle key "bundle_key_msgobj". The handler unpacks
 * it, copies the fields that callback needs and passes them by position. One shared instance comes
 * from getInstance, and setService gives it the CloudStorageService that code 111 uses to rebind
 * the tunnel connection service. Missing payloads are logged and dropped, unknown codes are
 * ignored, and any exception thrown during dispatch is caught and logged.
 */
package com.teltario.service.cloudstorage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.client.TunnelConnectionManager;
import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;

import java.util.Date;

public class TunnelConnectionHandler extends Handler {
    /**
     * Created by the first getInstance call. Nothing in this class clears it, so later calls
     * return the same handler.
     */
    private static TunnelConnectionHandler instance = null;
    /**
     * Written under the lock in setService but read in handleMessage without one; volatile makes
     * the latest value visible there. While it is null, code 111 does nothing.
     */
    private volatile CloudStorageService service = null;

    /**
     * The no-argument Handler constructor binds to the Looper of the calling thread, so the thread
     * that first calls this decides where handleMessage runs. On a thread without a Looper that
     * construction throws.
     */
    public static TunnelConnectionHandler getInstance() {
        if (instance == null) {
            instance = new TunnelConnectionHandler();
        }

        return instance;
    }

    /**
     * Passing null detaches the service, after which rebind requests (code 111) are skipped.
     */
    public synchronized void setService(CloudStorageService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // Logs every code, including ones that fall through to default.
        Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, msg.what:" + msg.what);

        try {
            // Each payload case follows the same steps: log, read the data bundle, set its class
            // loader, fetch the message object, stop on null, then copy fields into one manager
            // call.
            switch (msg.what) {
                case 101:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_INIT_TUNNEL_SDK time:" + new Date(System.currentTimeMillis()));
                    // getData creates an empty Bundle if the sender attached none. A message
                    // without data therefore reaches the null check below rather than failing
                    // here.
                    Bundle initLibReplyMsgBundle = msg.getData();
                    // The bundle needs this class loader to rebuild the TunnelConnectionMsgObj
                    // parcelable. With the default loader the class may not be found, and the
                    // resulting exception would end in the catch below.
                    initLibReplyMsgBundle.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
                    TunnelConnectionMsgObj initLibReplyMsgObj = initLibReplyMsgBundle.getParcelable("bundle_key_msgobj");
                    // getParcelable returns null when the key is absent; breaking here means the
                    // manager hears nothing about this reply.
                    if (initLibReplyMsgObj == null) {
                        Log.e("TunnelConnectionHandler", "MSG_RESPONSE_INIT_TUNNEL_SDK msgObj == null");
                        break;
                    }

                    String initLibUserSn = initLibReplyMsgObj.getUserId();
                    boolean initLibSuccess = initLibReplyMsgObj.isSuccess();
                    boolean isSupportedUdp = initLibReplyMsgObj.isSupportedUdp();
                    int initLibErrorCode = initLibReplyMsgObj.getStatusCode();
                    // The device id is what goes to the manager in the server IP position.
                    String initLibServIP = initLibReplyMsgObj.getDeviceId();
                    int initLibNatType = initLibReplyMsgObj.getNatType();
                    int initLibServType = initLibReplyMsgObj.getTunnelType();
                    int iInstId = initLibReplyMsgObj.getInstId();
                    // Arguments are positional, so their order must match onInitLibCompletion's
                    // parameters: user id, success, UDP support, status code, device id, NAT type,
                    // tunnel type, instance id.
                    TunnelConnectionManager.INSTANCE.onInitLibCompletion(initLibUserSn, initLibSuccess, isSupportedUdp, initLibErrorCode, initLibServIP, initLibNatType, initLibServType, iInstId);
                    break;
                case 102:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_DEINIT_TUNNEL_SDK time:" + new Date(System.currentTimeMillis()));
                    Bundle deInitLibReplyMsgBundle = msg.getData();
                    deInitLibReplyMsgBundle.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
                    TunnelConnectionMsgObj deInitLibReplyMsgObj = deInitLibReplyMsgBundle.getParcelable("bundle_key_msgobj");
                    if (deInitLibReplyMsgObj == null) {
                        Log.e("TunnelConnectionHandler", "MSG_RESPONSE_DEINIT_TUNNEL_SDK msgObj == null");
                        break;
                    }

                    String deInitLibUserSn = deInitLibReplyMsgObj.getUserId();
                    boolean deInitLibSuccess = deInitLibReplyMsgObj.isSuccess();
                    int deInitLibInstId = deInitLibReplyMsgObj.getInstId();
                    // Only the user id, success flag and instance id are forwarded for this reply.
                    TunnelConnectionManager.INSTANCE.onDeInitLibCompletion(deInitLibUserSn, deInitLibSuccess, deInitLibInstId);
                    break;
                case 103:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_MAKECALL time:" + new Date(System.currentTimeMillis()));
                    Bundle callIceReplyMsgBundle = msg.getData();
                    callIceReplyMsgBundle.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
                    TunnelConnectionMsgObj callIceReplyMsgObj = callIceReplyMsgBundle.getParcelable("bundle_key_msgobj");
                    if (callIceReplyMsgObj == null) {
                        Log.e("TunnelConnectionHandler", "MSG_RESPONSE_MAKECALL msgObj == null");
                        break;
                    }

                    String callIceUserSn = callIceReplyMsgObj.getUserId();
                    boolean callIceSuccess = callIceReplyMsgObj.isSuccess();
                    int callIceErrorCode = callIceReplyMsgObj.getStatusCode();
                    // The ICE info string is passed as the fourth argument.
                    String callIceSnRid = callIceReplyMsgObj.getIceInfo();
                    String callIceServIP = callIceReplyMsgObj.getDeviceId();
                    int callIceNatType = callIceReplyMsgObj.getNatType();
                    int callIceServType = callIceReplyMsgObj.getTunnelType();
                    int callIceInstId = callIceReplyMsgObj.getInstId();
                    // Unlike the init callback, the device id comes second here, ahead of the
                    // success flag.
                    TunnelConnectionManager.INSTANCE.onMakeCallCompletion(callIceUserSn, callIceServIP, callIceSuccess, callIceSnRid, callIceErrorCode, callIceNatType, callIceServType, callIceInstId);
                    break;
                case 104:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_HANGUP time:" + new Date(System.currentTimeMillis()));
                    Bundle callSessionReplyBundle = msg.getData();
                    callSessionReplyBundle.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
                    TunnelConnectionMsgObj callSessionReplyMsgObj = callSessionReplyBundle.getParcelable("bundle_key_msgobj");
                    if (callSessionReplyMsgObj == null) {
                        Log.e("TunnelConnectionHandler", "MSG_RESPONSE_HANGUP msgObj == null");
                        break;
                    }

                    String callSessionUserSn = callSessionReplyMsgObj.getUserId();
                    boolean callSessionSuccess = callSessionReplyMsgObj.isSuccess();
                    String callSessionServIP = callSessionReplyMsgObj.getDeviceId();
                    int callSessionRTunCallId = callSessionReplyMsgObj.getCallId();
                    int callSessionInstId = callSessionReplyMsgObj.getInstId();
                    // Arguments in order: user id, device id, success, the int call id, instance
                    // id.
                    TunnelConnectionManager.INSTANCE.onCallSessionEvent(callSessionUserSn, callSessionServIP, callSessionSuccess, callSessionRTunCallId, callSessionInstId);
                    break;
                case 105:
                    // Code 105 is only logged; no payload is read and no callback runs.
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_GET_MAX_AVAILABLE_CONNECTION_COUNT time:" + new Date(System.currentTimeMillis()));
                    break;
                case 106:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_TUNNEL_TIMEOUT");
                    Bundle tunnelTimeoutReplyBundle = msg.getData();
                    tunnelTimeoutReplyBundle.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
                    TunnelConnectionMsgObj tunnelTimeoutReplyMsgObj = tunnelTimeoutReplyBundle.getParcelable("bundle_key_msgobj");
                    if (tunnelTimeoutReplyMsgObj == null) {
                        Log.e("TunnelConnectionHandler", "MSG_RESPONSE_TUNNEL_TIMEOUT msgObj == null");
                        break;
                    }

                    String tunnelTimeoutUserSn = tunnelTimeoutReplyMsgObj.getUserId();
                    int tunnelTimeoutRTunCallId = tunnelTimeoutReplyMsgObj.getCallId();
                    // The reconnect flag from the payload is passed as the third argument to
                    // onTunnelTimeOut.
                    boolean tunnelTimeoutIsClient = tunnelTimeoutReplyMsgObj.isReconnect();
                    int tunnelTimeoutInstId = tunnelTimeoutReplyMsgObj.getInstId();
                    TunnelConnectionManager.INSTANCE.onTunnelTimeOut(tunnelTimeoutUserSn, tunnelTimeoutRTunCallId, tunnelTimeoutIsClient, tunnelTimeoutInstId);
                    break;
                case 107:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_DETECT_NAT_TYPE time:" + new Date(System.currentTimeMillis()));
                    Bundle natTypeReplyBundle = msg.getData();
                    natTypeReplyBundle.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
                    TunnelConnectionMsgObj natTypeReplyMsgObj = natTypeReplyBundle.getParcelable("bundle_key_msgobj");
                    if (natTypeReplyMsgObj == null) {
                        Log.e("TunnelConnectionHandler", "MSG_RESPONSE_DETECT_NAT_TYPE msgObj == null");
                        break;
                    }

                    String natTypeUserSn = natTypeReplyMsgObj.getUserId();
                    String natTypeServIP = natTypeReplyMsgObj.getDeviceId();
                    // The NAT type arrives here as a String from getNatTypeStr, whereas codes 101
                    // and 103 pass the int from getNatType.
                    String natTypeNatTypeStr = natTypeReplyMsgObj.getNatTypeStr();
                    int natTypeInstId = natTypeReplyMsgObj.getInstId();
                    TunnelConnectionManager.INSTANCE.onDetectNATtype(natTypeUserSn, natTypeServIP, natTypeNatTypeStr, natTypeInstId);
                    break;
                case 108:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_CALL_ID_READY time:" + new Date(System.currentTimeMillis()));
                    Bundle callIdReplyBundle = msg.getData();
                    callIdReplyBundle.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
                    TunnelConnectionMsgObj callIdReplyMsgObj = callIdReplyBundle.getParcelable("bundle_key_msgobj");
                    if (callIdReplyMsgObj == null) {
                        Log.e("TunnelConnectionHandler", "MSG_RESPONSE_CALL_ID_READY msgObj == null");
                        break;
                    }

                    String callIdUserSn = callIdReplyMsgObj.getUserId();
                    String callIdServIP = callIdReplyMsgObj.getDeviceId();
                    // Holds the int from getCallId, passed third to onCallIdReady.
                    int callIdNatTypeStr = callIdReplyMsgObj.getCallId();
                    int callIdInstId = callIdReplyMsgObj.getInstId();
                    TunnelConnectionManager.INSTANCE.onCallIdReady(callIdUserSn, callIdServIP, callIdNatTypeStr, callIdInstId);
                    break;
                case 109:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_TRANS_ID_READY time:" + new Date(System.currentTimeMillis()));
                    Bundle transIdReplyBundle = msg.getData();
                    transIdReplyBundle.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
                    TunnelConnectionMsgObj transIdReplyMsgObj = transIdReplyBundle.getParcelable("bundle_key_msgobj");
                    if (transIdReplyMsgObj == null) {
                        Log.e("TunnelConnectionHandler", "MSG_RESPONSE_TRANS_ID_READY msgObj == null");
                        break;
                    }

                    String transIdUserSn = transIdReplyMsgObj.getUserId();
                    String transIdServIP = transIdReplyMsgObj.getDeviceId();
                    // The trans id is a String, unlike the int call id of code 108.
                    String transIdTransId = transIdReplyMsgObj.getTransId();
                    int transIdInstId = transIdReplyMsgObj.getInstId();
                    TunnelConnectionManager.INSTANCE.onTransIDReady(transIdUserSn, transIdServIP, transIdTransId, transIdInstId);
                    break;
                case 110:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_IP_CHANGED time:" + new Date(System.currentTimeMillis()));
                    Bundle ipChangedReplyBundle = msg.getData();
                    ipChangedReplyBundle.setClassLoader(TunnelConnectionMsgObj.class.getClassLoader());
                    TunnelConnectionMsgObj ipChangedReplyMsgObj = ipChangedReplyBundle.getParcelable("bundle_key_msgobj");
                    if (ipChangedReplyMsgObj == null) {
                        Log.e("TunnelConnectionHandler", "MSG_RESPONSE_IP_CHANGED msgObj == null");
                        break;
                    }

                    String ipChangedUserSn = ipChangedReplyMsgObj.getUserId();
                    String ipChangedServIP = ipChangedReplyMsgObj.getDeviceId();
                    int ipChangedInstId = ipChangedReplyMsgObj.getInstId();
                    TunnelConnectionManager.INSTANCE.onIPChanged(ipChangedUserSn, ipChangedServIP, ipChangedInstId);
                    break;
                case 111:
                    Log.d("TunnelConnectionHandler", "TunnelConnectionHandler, MSG_RESPONSE_REBIND_TUNNELCONNECTIONSERVICE time:" + new Date(System.currentTimeMillis()));
                    // bindTunnelConnectionService runs on this handler's thread. Without a stored
                    // service the request leaves no trace beyond the log line above.
                    if (this.service != null) {
                        this.service.bindTunnelConnectionService();
                    }
                    break;
                default:
                    // Unknown codes return without any further action.
                    return;
            }
        } catch (Exception e) {
            Log.e("TunnelConnectionHandler", "TunnelConnectionHandler, the target Handler no longer exists and can\'t send message");
            return;
        }

    }
}
