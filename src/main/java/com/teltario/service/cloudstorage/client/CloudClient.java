/*
 * Holds one account's credentials, tokens and a per-instance request id, and builds the Apache
 * HTTP clients that requests use. The constructor wires three managers to this instance.
 * getHttpClient lazily creates one shared client under a lock, while createHttpClient returns an
 * independent client with the same settings on each call. Both kinds of client time out connects
 * and reads at 30 seconds, pool up to 100 connections and send HTTPS through
 * LenientSslSocketFactory. shutdown closes the shared client and then tears down the managers, and
 * a later getHttpClient call builds a new client.
 */
package com.teltario.service.cloudstorage.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;

import java.security.KeyStore;
import java.util.UUID;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CloudClient {

    /**
     * Both timeouts are in milliseconds: 30000 ms gives 30 seconds for the socket read and for the
     * connect.
     */
    private static final int soTimeout = 30000;
    private static final int connectionTimeout = 30000;
    /**
     * Guards creation and shutdown of httpClient; it is separate from the locks the managers hold.
     */
    private Object lock = new Object();
    /**
     * Volatile so that the unlocked null check in getHttpClient sees a client fully published by
     * another thread.
     */
    private volatile HttpClient httpClient;
    private Context context;
    private String userId = "";
    private String passwd = "";
    private AppToken authInfo = null;
    private String requestId = null;
    private String token = null;
    private Handler handler;

    // Managers
    private TaskCounter sessionManager;
    private FileCatalog deviceManager;
    private DeviceConnections eventManager;

    public CloudClient(Context context, String userId, String passwd,
            AppToken authInfo) {
        this.context = context;
        this.userId = userId;
        this.passwd = passwd;
        this.authInfo = authInfo;
        // A random UUID that stays fixed for this instance's lifetime.
        this.requestId = UUID.randomUUID().toString();
        // Each manager receives this client as a back reference, so they are built last, after the
        // credentials and auth info are set.
        this.sessionManager = new TaskManager(this);
        this.deviceManager = new DeviceListManager(this);
        this.eventManager = new DeviceSessionStore(this);
    }

    public HttpClient getHttpClient() {

        // Double-checked locking: the outer check skips the lock once a client exists, and the
        // inner check stops two threads that both saw null from each building a client.
        if (httpClient == null) {

            synchronized (lock) {

                if (httpClient == null) {
                    final HttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params,
                            connectionTimeout);
                    HttpConnectionParams.setSoTimeout(params, soTimeout);
                    ConnManagerParams.setMaxTotalConnections(params, 100);
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

                    try {
                        KeyStore trustStore = KeyStore.getInstance(KeyStore
                                .getDefaultType());
                        // Loading with a null stream and password gives an empty keystore; the
                        // trust decisions are made by the trust manager inside
                        // LenientSslSocketFactory.
                        trustStore.load(null, null);

                        SSLSocketFactory sf = new LenientSslSocketFactory(
                                trustStore);
                        // This verifier is applied to sockets layered through createSocket(Socket,
                        // host, port, autoClose).
                        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                        SchemeRegistry registry = new SchemeRegistry();
                        Scheme httpScheme = new Scheme("http",
                                PlainSocketFactory.getSocketFactory(), 80);
                        registry.register(httpScheme);

                        Scheme httpsScheme = new Scheme("https", sf, 443);
                        registry.register(httpsScheme);

                        ClientConnectionManager connManager = new ThreadSafeClientConnManager(
                                params, registry);

                        httpClient = new DefaultHttpClient(connManager, params);
                    } catch (Exception e) {
                        // sneakyThrow lets the checked HcOperationException with code 6003 leave a
                        // method that declares none. The leading throw is never reached, because
                        // sneakyThrow throws itself; it only marks this path as ending.
                        throw sneakyThrow(new HcOperationException(
                                6003, e
                                        .getLocalizedMessage()));
                    }

                }
            }
        }

        return httpClient;

    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setAuthInfo(AppToken authInfo) {
        this.authInfo = authInfo;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Uses the same settings as getHttpClient but is neither cached nor locked. Each call yields a
     * separate connection pool that the caller must shut down, because shutdown only touches the
     * shared client.
     */
    public HttpClient createHttpClient() {

        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        ConnManagerParams.setMaxTotalConnections(params, 100);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new LenientSslSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();
            Scheme httpScheme = new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80);
            registry.register(httpScheme);

            Scheme httpsScheme = new Scheme("https", sf, 443);
            registry.register(httpsScheme);

            ClientConnectionManager connManager = new ThreadSafeClientConnManager(
                    params, registry);

            return new DefaultHttpClient(connManager, params);
        } catch (Exception e) {
            throw sneakyThrow(new HcOperationException(6003,
                    e.getLocalizedMessage()));
        }
    }

    public Context getContext() {
        return this.context;
    }

    public AppToken getAuthInfo() {
        return this.authInfo;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getToken() {
        return this.token;
    }

    public FileCatalog getDeviceManager() {
        return deviceManager;
    }

    public TaskCounter getSessionManager() {
        return sessionManager;
    }

    public DeviceConnections getEventManager() {
        return eventManager;
    }

    public void shutdown() {
        // Closing and nulling happen together under the lock, so a concurrent getHttpClient either
        // gets the old client before this runs or builds a fresh one after it.
        synchronized (lock) {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
                httpClient = null;
            }
        }
        getSessionManager().getTaskCount();
        // The managers are called after the lock is released. On the device manager, clear sets an
        // exit flag that makes a device load in progress abort with code 208.
        getDeviceManager().clear();
        getEventManager().release();

    }

    public String getUserId() {
        return this.userId;
    }

    public String getPassword() {
        return this.passwd;
    }

    public String getAccountId() {
        // The four account getters return null until auth info is set. Each maps to a differently
        // named AppToken field, as written.
        return (this.authInfo == null) ? null : this.authInfo.getDeviceToken();
    }

    public String getAccountKey() {
        return (this.authInfo == null) ? null : this.authInfo.getClientId();
    }

    public String getAccountRegion() {
        return (this.authInfo == null) ? null : this.authInfo.getSessionKey();
    }

    public String getAccountSecret() {
        return (this.authInfo == null) ? null : this.authInfo
                .getSessionSecret();
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Reports connected when either Wi-Fi or mobile is in the CONNECTED state. A missing
     * NetworkInfo counts as UNKNOWN, a null ConnectivityManager gives false, and CONNECTING or any
     * other state counts as not connected.
     */
    public boolean isNetworkConnected() {
        boolean connected = false;

        ConnectivityManager conMgr = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            final NetworkInfo wifiInfo = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            State wifiConnStatus = (wifiInfo == null) ? State.UNKNOWN : wifiInfo.getState();
            State mobileConnStatus = State.UNKNOWN;
            final NetworkInfo mobileInfo = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null)
                mobileConnStatus = mobileInfo.getState();
            if (State.CONNECTED == wifiConnStatus
                    || State.CONNECTED == mobileConnStatus) {
                connected = true;
            }
        }

        return connected;
    }

    /**
     * Works like isNetworkConnected, but only the Wi-Fi state counts.
     */
    public boolean isWifiConnected() {
        boolean connected = false;
        ConnectivityManager conMgr = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            final NetworkInfo wifiInfo = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            State wifiConnStatus = (wifiInfo == null) ? State.UNKNOWN : wifiInfo.getState();
            if (State.CONNECTED == wifiConnStatus) {
                connected = true;
            }
        }
        return connected;

    }

    // Rethrows the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime because of erasure, so the original Throwable
        // propagates unchanged. The RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
