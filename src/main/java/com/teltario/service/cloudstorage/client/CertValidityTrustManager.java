/*
 * Checks a peer's certificate chain during a TLS handshake in two steps: each certificate must be
 * inside its validity period, and then the platform's default X509 trust manager must accept the
 * same chain. LenientSslSocketFactory installs it as the only trust manager of its SSL context. A
 * CertificateException from either step is replaced by one generic message, so callers cannot tell
 * an expired certificate from an untrusted issuer.
 */
package com.teltario.service.cloudstorage.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class CertValidityTrustManager implements X509TrustManager {
    final LenientSslSocketFactory socketFactory;

    CertValidityTrustManager(LenientSslSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * Builds a fresh default factory on every call. Initialising it with a null KeyStore makes it
     * use the platform's default trust anchors, and the first X509 manager it offers is returned.
     */
    private static X509TrustManager platformTrustManager()
            throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory offered no X509TrustManager.
        throw new CertificateException("No X509TrustManager available");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authtype)
            throws CertificateException {

        try {
            // An empty chain passes this loop untouched, so the outcome for it rests on the
            // platform manager.
            for (X509Certificate cert : chain) {
                cert.checkValidity();
            }
            platformTrustManager().checkClientTrusted(chain, authtype);
        } catch (CertificateException ex) {
            // The original exception is not attached as the cause, so its detail is lost here.
            throw new CertificateException("Certificate not valid or trusted.");
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authtype)
            throws CertificateException {

        try {
            for (X509Certificate cert : chain) {
                cert.checkValidity();
            }
            platformTrustManager().checkServerTrusted(chain, authtype);
        } catch (CertificateException ex) {
            throw new CertificateException("Certificate not valid or trusted.");
        }
    }

    /**
     * Advertises no issuers; the trust decision itself rests on the two check methods.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
