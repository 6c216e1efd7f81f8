/*
 * Serves as the only trust manager in the TLS context that the download task installs as the
 * process-wide default for HTTPS connections. Any CertificateException raised by the date checks
 * or by the platform manager is replaced by a new one with a fixed message.
 */
package com.teltario.service.cloudstorage.dumgr;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the validity period of each certificate; server chains are also
 * checked against the platform's default trust store.
 */
class CertValidityTrustManager implements X509TrustManager {
	final DownloadFileTask4 downloadTask;
	
	CertValidityTrustManager(DownloadFileTask4 downloadTask) {
		this.downloadTask = downloadTask;
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array rather than the platform's issuer list.
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificate,
			String authType) throws CertificateException {
		// Client chains get the date check only; there is no trust-store lookup on this path.
		try {
			for (X509Certificate cert : certificate) {
				cert.checkValidity(); // checks validity
			}
		} catch (CertificateException e) {
			throw new CertificateException("Certificate not valid or trusted.");
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificate,
			String authType) throws CertificateException {
		try {
			for (X509Certificate cert : certificate) {
				cert.checkValidity(); // checks validity
			}
			// Runs only after every certificate in the chain has passed its date check; the first
			// expired or not-yet-valid certificate ends the loop.
			defaultTrustManager().checkServerTrusted(certificate, authType);
		} catch (CertificateException e) {
			throw new CertificateException("Certificate not valid or trusted.");
		}
	}

	/**
	 * Builds a new factory on each call; init with a null KeyStore makes the JSSE factory use the
	 * system default trust store, and the first X509TrustManager it offers is returned.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default trust manager.");
	}
}
