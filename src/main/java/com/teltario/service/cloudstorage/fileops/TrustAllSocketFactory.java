/*
 * Extends HttpClient's SSLSocketFactory but creates its sockets from its own TLS SSLContext. That
 * context's only trust manager is a TrustAllManager, so server chains are judged by the platform's
 * default trust store plus a validity check, and the truststore passed to the constructor reaches
 * only the superclass.
 */
package com.teltario.service.cloudstorage.fileops;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

  /**
   * This initializer runs after super(truststore) returns and before the constructor body, so the
   * context exists when init is called.
   */
  SSLContext sslContext = SSLContext.getInstance("TLS");

  public TrustAllSocketFactory (KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
      KeyStoreException, UnrecoverableKeyException {
    super(truststore);

    TrustManager tm = new TrustAllManager(this);
    sslContext.init(null, new TrustManager[] { tm }, null);
  }

  @Override
  public Socket createSocket (Socket socket, String host, int port, boolean autoClose) throws IOException {
    SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    // layered sockets skip connectSocket, so the host name is checked here
    getHostnameVerifier().verify(host, sslSocket);
    return sslSocket;
  }

  @Override
  public Socket createSocket () throws IOException {
    // Returns an unconnected socket from the same context, so trust follows the same rules as the
    // layered path.
    return sslContext.getSocketFactory().createSocket();
  }

}
