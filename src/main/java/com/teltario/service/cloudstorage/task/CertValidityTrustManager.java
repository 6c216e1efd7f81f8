/*
 * Enforces TLS certificate trust with two steps: every certificate in the chain must be inside its
 * validity dates, and server chains must also pass the platform's default trust manager. Client
 * chains get only the date check. Any failure is rethrown as a new CertificateException with one
 * fixed message. TlsSocketFactory creates an instance of this class and installs it into its own
 * SSLContext.
 */
package com.teltario.service.cloudstorage.task;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class CertValidityTrustManager implements X509TrustManager{

	/**
	 * Stored from the constructor; none of the methods shown here reads it.
	 */
	final TlsSocketFactory rt;
	CertValidityTrustManager(TlsSocketFactory rt)
	{
		this.rt = rt;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
		      throws CertificateException 
	{
		try
	      {
		
			// checkValidity throws for a certificate that is expired or not yet valid, so the
			// whole chain fails on the first such certificate.
			for (X509Certificate c : chain) {
		        c.checkValidity();    // Checks if it is NOT expired.
			}
	      }
		catch (CertificateException e)
		{
			throw new CertificateException("Certificate not valid or trusted.");
		}
		
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
		      throws CertificateException
	{
		       try
		       {
		    	  // Dates are checked before the platform lookup, so an out-of-date chain fails
		    	  // without building a TrustManagerFactory.
		    	  for (X509Certificate c : chain) {
			          c.checkValidity();    // Checks if it is NOT expired.
		    	  }
		    	   // Checks the chain against the platform's trusted CAs.
		    	   platformTrustManager().checkServerTrusted(chain, authType);
		    	   return;
		       }
		       catch (CertificateException e)
		       {
		    	   throw new CertificateException("Certificate not valid or trusted.");
		       }
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array is returned rather than null.
		return new X509Certificate[0];
	}

	/**
	 * Builds a new default-algorithm factory on each call; init with a null KeyStore makes it use
	 * the platform's default CA store, and the first X509TrustManager it yields is returned.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			// Factory setup errors are wrapped so callers only ever see CertificateException.
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available.");
	}
}
