/*
 * Supplies the platform's default trust managers and host name verifier for HTTPS connections;
 * nothing is cached, so each call builds a new factory.
 */
package common.ssl.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers and host name verifier of the uploads' HTTPS connections: the platform's.
 */
public final class SslHelper {

    private SslHelper() {
    }

    public static TrustManager[] getTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
