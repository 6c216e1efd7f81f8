/*
 * Checks X.509 chains in two stages. First, each certificate's validity period is tested against
 * the current time. Then a non-empty chain is passed to the platform's default trust manager,
 * which is looked up afresh on every check. Any failure from either stage surfaces as one
 * CertificateException with a fixed message. TrustingSocketFactory installs this class as the only
 * trust manager of its TLS context.
 */
package app.net.api;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class CertificateValidityTrustManager implements X509TrustManager {
    
    final TrustingSocketFactory owner;
    
    CertificateValidityTrustManager(TrustingSocketFactory owner) {
        this.owner = owner;
    }

    /**
     * Returns the platform's default X509 trust manager.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store, and the
            // first X509TrustManager it yields is returned.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached when the factory yields no X509TrustManager; inside the check methods this is
        // caught and rethrown with their generic message.
        throw new CertificateException("No default X509TrustManager available.");
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], String)
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            for (X509Certificate c : chain) {
                // ---for valid certificate---
                c.checkValidity(); 
            }
            // With an empty chain the validity loop does nothing and the delegate is skipped, so
            // the method returns normally.
            if (chain.length > 0) {
                defaultTrustManager().checkClientTrusted(chain, authType);
            }
        } catch (CertificateException e1) {
            // The caller gets this same message whether the cause was an expired certificate, an
            // untrusted chain or no default trust manager.
            throw new CertificateException("Certificate not valid or trusted.");
        }
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            for (X509Certificate c : chain) {
                // ---for valid certificate---
                c.checkValidity(); 
            }
            // Same two-stage check as for clients, but the delegate's server-side check is used.
            if (chain.length > 0) {
                defaultTrustManager().checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e1) {
            throw new CertificateException("Certificate not valid or trusted.");
        }
    }

    /**
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
