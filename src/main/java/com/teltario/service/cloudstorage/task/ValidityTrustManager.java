/*
 * Decides certificate trust for the SSLContext of TlsSocketFactory2. Server chains must have every
 * certificate within its validity dates and must also pass the platform's default X509 trust
 * manager, while client chains are checked only against their dates. Any failure is rethrown as a
 * CertificateException with a fixed message that drops the original detail.
 */
package com.teltario.service.cloudstorage.task;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class ValidityTrustManager implements X509TrustManager {

	final TlsSocketFactory2 tlsFactory;

	// verifies server chains against the platform's trusted authorities
	private final X509TrustManager platformTrustManager;
	
	ValidityTrustManager(TlsSocketFactory2 tlsFactory) throws NoSuchAlgorithmException, KeyStoreException {
		this.tlsFactory = tlsFactory;
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Passing a null KeyStore makes the factory use the platform's default trusted
		// certificates.
		factory.init((KeyStore) null);
		this.platformTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}
	
	public void checkClientTrusted(X509Certificate[] arg0, String arg1)
			throws CertificateException {
		try{
			for(X509Certificate cert : arg0)
				cert.checkValidity();
		}catch(CertificateException e){
			throw new CertificateException("Certificate not valid or trusted.");
		}
		
	}
	
	public void checkServerTrusted(X509Certificate[] arg0, String arg1)
			throws CertificateException {
		try{
			for(X509Certificate cert : arg0)
				cert.checkValidity();
			// Dates are checked first, so an expired certificate fails before path validation
			// runs.
			platformTrustManager.checkServerTrusted(arg0, arg1);
		}catch(CertificateException e){
			throw new CertificateException("Certificate not valid or trusted.");
		}
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
