/*
 * Process-wide singleton that builds HMAC-signed authorization headers, creates Apache HTTP
 * clients whose https scheme uses TlsSocketFactory2, and runs HealthReporter jobs one at a time on
 * a single background thread. init must be called before submitTask, because the executor is
 * created only there.
 */
package com.teltario.service.cloudstorage.task;

import android.content.Context;

import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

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

import com.teltario.service.cloudstorage.client.util.Base642;

public class HttpClientManager {

    private static final HttpClientManager INSTANCE = new HttpClientManager();
    private ExecutorService executor;

    /**
     * Device details read once when the class loads.
     */
    static final String osVersion = android.os.Build.VERSION.RELEASE;
    static final String deviceModel = android.os.Build.MODEL;

    private HttpClientManager(){
    }

    public static HttpClientManager getInstance(){
        return INSTANCE;
    }

    /**
     * Builds the signed authorization header. A null or blank key throws. The signature is
     * HMAC-SHA1 over the URL-encoded string "nonce=..&signature_method=..&timestamp..", keyed with
     * the UTF-8 bytes of key. The result is Base64-encoded and then URL-encoded.
     */
    String buildAuthHeader(String key) throws Exception{

        if(key == null || key.trim().length() == 0)
            throw new Exception("There's no program key!");

        StringBuilder sb = new StringBuilder();
        StringBuilder newSb = new StringBuilder();

        String signature_method = "HMAC-SHA1";
        // The nonce is a random UUID with its hyphens removed, 32 hex characters; the timestamp is
        // the current time in milliseconds.
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());

        // Parameters are in alphabetical order and joined with '&'; the whole string is
        // URL-encoded before signing, so '=' becomes %3D and '&' becomes %26.
        newSb.append("nonce").append("=").append(nonce).append("&");
        newSb.append("signature_method").append("=").append(signature_method).append("&");
        newSb.append("timestamp").append("=").append(timestamp);

        String baseString = URLEncoder.encode(newSb.toString(), "UTF-8");

        // The Mac algorithm name is the method with its hyphen removed: "HMAC-SHA1" becomes
        // "HMACSHA1".
        String algorithm = signature_method.replaceAll("-", "");

        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);

        Mac mac = Mac.getInstance(algorithm);
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(baseString.getBytes("UTF-8"));
        String oauth_signature = new String(Base642.encode(rawHmac), "UTF-8");

        oauth_signature = URLEncoder.encode(oauth_signature, "UTF-8");

        // The header has the form
        // signature_method="HMAC-SHA1",timestamp="…",nonce="…",signature="…" and uses the same
        // nonce and timestamp that were signed.
        sb.append("signature_method").append("=").append("\"").append(signature_method).append("\"").append(",");
        sb.append("timestamp").append("=").append("\"").append(timestamp).append("\"").append(",");
        sb.append("nonce").append("=").append("\"").append(nonce).append("\"").append(",");
        sb.append("signature").append("=").append("\"").append(oauth_signature).append("\"");

        return sb.toString();
    }

    public void init(Context context) {
        // singleThreadExecutor will generate only 1 thread
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Queues one HealthReporter built from these arguments and this manager; jobs run in
     * submission order on the executor's single thread.
     */
    public void submitTask(String activityId, String method, int activityMode, String mailbox,
                           String host, long port, String apiKey, String apiVersion) {
        executor.execute(new HealthReporter(this, activityId, method, activityMode, mailbox,
                host, port, apiKey, apiVersion));
    }

    /**
     * SneakyThrows lets the checked Exception rethrown below escape without a throws clause.
     */
    @SneakyThrows
    public HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();

        // Connect and read timeouts are 30 seconds each, and the pool allows up to 100 connections
        // in total.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);

        ConnManagerParams.setMaxTotalConnections(params, 100);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore for the superclass, while
            // TlsSocketFactory2 makes trust decisions through its own context.
            trustStore.load(null, null);

            SSLSocketFactory sslFactory = new TlsSocketFactory2(trustStore);
            sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(
                    new Scheme("https", sslFactory, 443));

            // The thread-safe manager lets one client serve requests from several threads.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            return new DefaultHttpClient(cm, params);

        } catch (Exception e) {
            // Any setup failure is rethrown as a plain Exception whose message is the original
            // exception's toString.
            throw new Exception(e.toString());
        }
    }
}
