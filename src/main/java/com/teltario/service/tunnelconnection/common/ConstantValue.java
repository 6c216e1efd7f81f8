/*
 * Groups fixed codes and keys shared across the service: short result codes, integer message codes
 * split into requests and responses, integer error codes and two bundle key strings. The single
 * method looks up one installed package by a fixed package name, logs its version name and code,
 * and swallows any failure from that lookup.
 */
package com.teltario.service.tunnelconnection.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ConstantValue {
    /** Log tag */
    private static final String TAG = "ConstantValue-connectTunnel";

    /** Instance maximum amount */
    public static final int NAT_SET_MAX_INSTANCES = 64;

    /**
     * @hide Message result
     */

    public static class ResultCode {
        /**
         * ResultCode values are shorts; ERROR is the only negative one, so a sign check separates
         * failure from NONE and SUCCESS.
         */
        public static final short NONE = 0;
        public static final short ERROR = -1;
        public static final short SUCCESS = 1;
    }

    /**
     * @hide Messages from tunnelconnection underlayer to Tunnel UI
     */
    public static class TunnelConnectionMsg {
        /**
         * Request codes run 1 to 9 and response codes 100 to 111, so the two ranges never overlap
         * and a value below 100 in this set is always a request.
         */
        public static final int MSG_REQUEST_INIT_TUNNEL_SDK = 1;
        public static final int MSG_REQUEST_DEINIT_TUNNEL_SDK = 2;
        public static final int MSG_REQUEST_MAKECALL = 3;
        public static final int MSG_REQUEST_HANGUP = 4;
        public static final int MSG_REQUEST_GET_MAX_AVAILABLE_CONNECTION_COUNT = 5;
        public static final int MSG_REQUEST_WAKEUP = 6;
        public static final int MSG_REQUEST_CLOSE_CONNECTION = 7;
        public static final int MSG_REQUEST_EXIT = 8;
        public static final int MSG_REQUEST_CONNECT_TUNNEL = 9;

        public static final int MSG_RESPONSE_FUNCTION_NOT_AVAILABLE = 100;
        public static final int MSG_RESPONSE_INIT_TUNNEL_SDK = 101;
        public static final int MSG_RESPONSE_DEINIT_TUNNEL_SDK = 102;
        public static final int MSG_RESPONSE_MAKECALL = 103;
        public static final int MSG_RESPONSE_HANGUP = 104;
        public static final int MSG_RESPONSE_GET_MAX_AVAILABLE_CONNECTION_COUNT = 105;
        public static final int MSG_RESPONSE_TUNNEL_TIMEOUT = 106;
        public static final int MSG_RESPONSE_DETECT_NAT_TYPE = 107;
        public static final int MSG_RESPONSE_CALL_ID_READY = 108;
        public static final int MSG_RESPONSE_TRANS_ID_READY = 109;
        public static final int MSG_RESPONSE_IP_CHANGED = 110;
        public static final int MSG_RESPONSE_REBIND_TUNNELCONNECTIONSERVICE = 111;
    }

    /**
     * Bundle related keys
     */
    public static final String BUNDLE_KEY_MSGOBJ = "bundle_key_msgobj";
    /**
     * Senders and receivers should both go through these constants, since a bundle lookup matches
     * the literal key string exactly and a retyped key would find nothing.
     */
    public static final String BUNDLE_KEY_COMMAND_ID = "bundle_key_commond_id";

    /**
     * @hide Error messages
     */
    public static class ErrMsg {
        /**
         * Codes 0 to 11 are consecutive, while GENERAL_ERR sits apart at 999.
         */
        public static final int NONE = 0;
        public static final int FUNCTION_NOT_SUPPORT = 1;
        public static final int UNSUPPORTED_ENCODINGEXCEPTION = 2;
        public static final int CLIENT_PROTOCOL_EXCEPTION = 3;
        public static final int CANCELED_CONNECTION = 4;
        public static final int TUNNEL_CONNECTION_ERROR = 5;
        public static final int INVALID_ARGUMENT_ERROR = 6;
        public static final int ACCOUNT_ERROR = 7;
        public static final int PASSWORD_INVALID = 8;
        public static final int HOMECLOUD_OFFLINE = 9;
        public static final int ACCESS_DENY = 10;
        public static final int UNSUPPORT_TYPE = 11;
        public static final int GENERAL_ERR = 999;
    }

    /**
     * Logs the version of the installed tunnel service package.
     * @param command
     *            the requested command
     * @param context
     *            The caller application context.
     * @return always false
     */
    public static boolean isFunctionAvailable(int command, Context context) {
        // Both catch branches only print the stack trace, so a missing package or any other lookup
        // failure still reaches the final return instead of propagating.
        try {
            // Flags of 0 ask for the basic package info only, which already carries the version
            // name and code read below.
            PackageInfo pkgInfo = context.getPackageManager()
                    .getPackageInfo("com.teltario.service.connecttunnel", 0);
            if (pkgInfo != null) {
                // Starting from an empty string keeps the log line from printing "null" when the
                // package declares no version name.
                String versionName = "";
                if (pkgInfo.versionName != null) {
                    versionName = pkgInfo.versionName;
                }

                int versionCode = pkgInfo.versionCode;
                Log.d(TAG, "version name: " + versionName + "; version code: "
                        + versionCode);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

}
