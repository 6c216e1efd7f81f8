/*
 * An Apache SSLSocketFactory whose sockets come from its own TLS context. That context judges
 * peers with CertValidityTrustManager rather than with the keystore handed to the superclass.
 * CloudClient registers it for https on port 443 with a browser-compatible hostname verifier.
 */
package com.teltario.service.cloudstorage.client;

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

public class LenientSslSocketFactory extends SSLSocketFactory {
    /**
     * The field initialiser runs before the constructor body, so the context exists when init is
     * called; a NoSuchAlgorithmException from getInstance leaves through the constructor's
     * declaration.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    @SuppressWarnings("deprecation")
    public LenientSslSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // The trust manager receives this factory as its back reference, and it is the only trust
        // manager given to the context.
        TrustManager trustAll = new CertValidityTrustManager(this);
        sslContext.init(null, new TrustManager[] { trustAll }, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
                .createSocket(socket, host, port, autoClose);
        // Layered sockets are checked against host with the configured verifier; a mismatch makes
        // verify throw, so the socket is not returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
