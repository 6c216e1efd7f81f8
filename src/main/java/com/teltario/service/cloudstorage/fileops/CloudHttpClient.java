package com.teltario.service.cloudstorage.fileops;

import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import com.teltario.service.cloudstorage.client.HcOperationException;

public class CloudHttpClient {

  /**
   * Volatile so that the unlocked null test in getClient sees a fully built client from any
   * thread.
   */
  volatile DefaultHttpClient client = null;
  /**
   * Both timeouts are in milliseconds: 30 * 1000 = 30000, i.e. 30 seconds.
   */
  private static int socketTimeout = 30 * 1000;
  private static int connectTimeout = 30 * 1000;

  /**
   * Set request header to HttpUriRequest message, and execute request.
   * 
   * @param request
   *          HttpUriRequest request
   * @param headers
   *          Request header
   * @return If success, return HttpResponse object.
   */

  @SneakyThrows
  private HttpResponse executeRequest (HttpUriRequest request, Map<String, String> headers) {

    // Null or empty headers add nothing. addHeader appends, so a key already on the request is
    // sent twice.
    if (headers != null && !headers.isEmpty()) {

      Set<Map.Entry<String, String>> entrySet = headers.entrySet();
      for (Map.Entry<String, String> entry : entrySet) {
        request.addHeader(entry.getKey(), entry.getValue());
      }
    }

    return getClient().execute(request);
  }

  /**
   * Use POST method to request data.
   * <p/>
   * 
   * @param url
   * @param content
   *          Post request data.
   * @return If success, return HttpResponse object.
   */

  public HttpResponse post (String url, String content) {
    return post(url, content, null);
  }

  /**
   * Use POST method to request data.
   * <p/>
   * 
   * @param url
   * @param content
   * @param headers
   *          Request header
   * @return If success, return HttpResponse object.
   */

  @SneakyThrows
  public HttpResponse post (String url, String content, Map<String, String> headers) {

    HttpPost post = new HttpPost(url);
    // The body is always sent as a UTF-8 string entity.
    post.setEntity(new StringEntity(content, HTTP.UTF_8));
    HttpResponse response = executeRequest(post, headers);

    return response;
  }

  /**
   * Use GET method to request data.
   * <p/>
   * 
   * @param url
   * @param headers
   *          Request header
   * @return If success, return HttpResponse object.
   */

  public HttpResponse get (String url, Map<String, String> headers) {

    HttpGet get = new HttpGet(url);

    return executeRequest(get, headers);
  }

  /**
   * Built once, on first use. The second null check inside the lock stops two threads from each
   * creating a client. Checked exceptions escape unchecked through SneakyThrows.
   */
  @SneakyThrows
  public HttpClient getClient () {
    if (client == null) {
      synchronized (this) {
        if (client == null) {
          HttpParams params = new BasicHttpParams();
          HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
          HttpConnectionParams.setSoTimeout(params, socketTimeout);
          // Every request through this object shares one thread-safe connection manager, capped at
          // 100 connections.
          ConnManagerParams.setMaxTotalConnections(params, 100);
          HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

          SchemeRegistry schemeRegistry;
          try {
            // The platform's default factory checks servers against its trusted certificates.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));

            ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

            client = new DefaultHttpClient(manager, params);
          } catch (Exception e) {
            // A failed build leaves client null, so the next call tries again.
            throw new HcOperationException(6003, e.getLocalizedMessage());
          }
        }
      }
    }

    return client;
  }

  public void shutdown2 () {
    // Takes the same lock as the lazy build, so shutdown cannot interleave with it.
    synchronized (this) {
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
  }
}
