/*
 * Supplies TLS sockets for the Apache HTTP client from its own SSLContext, whose single trust
 * manager is a ValidityTrustManager, instead of from the truststore given to the superclass.
 * Layered sockets are checked against this factory's hostname verifier before they are returned,
 * while the no-argument createSocket applies no such check itself.
 */
package com.teltario.service.cloudstorage.task;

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

public class TlsSocketFactory2 extends SSLSocketFactory {

    /**
     * The field initializer runs after super(truststore) and before the constructor body, so the
     * context exists when init is called.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory2(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        
        ValidityTrustManager validityManager = new ValidityTrustManager(this);
        
        sslContext.init(null, new TrustManager[] { validityManager }, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
        // verify throws an IOException on a host mismatch, so a socket for the wrong host is never
        // returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
