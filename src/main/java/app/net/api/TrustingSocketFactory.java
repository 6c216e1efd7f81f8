/*
 * Adapts the Apache HttpClient SSLSocketFactory so that its sockets come from a separate TLS
 * context whose only trust manager is CertificateValidityTrustManager, while the key store still
 * goes to the superclass constructor.
 */
package app.net.api;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TrustingSocketFactory provides a custom {@link SSLSocketFactory} whose sockets
 * come from a TLS context that uses {@link CertificateValidityTrustManager}.
 */
public class TrustingSocketFactory extends SSLSocketFactory {

    final BaseApi owner;
    /**
     * Created during construction; getInstance can throw NoSuchAlgorithmException, which the
     * constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustingSocketFactory(BaseApi owner, KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        super(keyStore);
        this.owner = owner;
        TrustManager tm = new CertificateValidityTrustManager(this);
        // Null key managers mean no client certificate is offered, and a null random source
        // selects the default one.
        sslContext.init(null, new TrustManager[] {tm}, null);

    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * Layers TLS over an existing socket; autoClose decides whether closing the TLS socket also
     * closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

}
