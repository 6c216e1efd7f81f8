/*
 * An Apache SSLSocketFactory whose sockets come from its own TLS SSLContext, which is initialised
 * with a LenientTrustManager and no key managers. Server chains are therefore checked by date and
 * then by the platform's default trust manager. The layered createSocket also runs the inherited
 * hostname verifier against the host before returning the socket.
 */
package com.teltario.service.cloudstorage.dumgr;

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
     * getInstance can throw NoSuchAlgorithmException during field setup, which the constructor
     * declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                    KeyStoreException, UnrecoverableKeyException {
         super(truststore);    	    
         TrustManager tm = new LenientTrustManager(this);
         sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
     public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                     throws IOException {
         SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
         getHostnameVerifier().verify(host, sslSocket);
         return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
         return sslContext.getSocketFactory().createSocket();
    }
}
