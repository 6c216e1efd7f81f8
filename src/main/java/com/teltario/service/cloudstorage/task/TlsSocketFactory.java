/*
 * Apache SSLSocketFactory subclass whose sockets come from a separate TLS SSLContext that trusts
 * through CertValidityTrustManager. The context is set up once in the constructor, and both
 * createSocket overloads use it. Layered sockets also have their host name checked against the
 * inherited verifier before they are returned.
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

public class TlsSocketFactory extends SSLSocketFactory{
	
	/**
	 * Initialised after super(trustStore) and before the constructor body. getInstance can throw
	 * NoSuchAlgorithmException, which is why the constructor declares it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");
     
	 public TlsSocketFactory(KeyStore trustStore)
	         throws NoSuchAlgorithmException, KeyManagementException,
	         KeyStoreException, UnrecoverableKeyException
	 {
	        super(trustStore);
	        TrustManager tm = new CertValidityTrustManager(this);
	        // Null key managers mean no client certificate is offered, and a null SecureRandom
	        // lets the context use its default.
	        sslContext.init(null, new TrustManager[] { tm }, null);
	 }
	 
	 @Override
	    public Socket createSocket() throws IOException {
	        // Returns an unconnected socket from the custom context.
	        return sslContext.getSocketFactory().createSocket();
	    }
	 
	 @Override
	 public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
	      // A failed verify throws, so the layered socket is never returned to the caller.
	      Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	      // Layered sockets bypass connectSocket, so the host name is checked here.
	      getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
	      return sslSocket;
	 }
}
