/*
 * Checks certificate chains by first testing each certificate's validity dates and then delegating
 * to the platform's default X509 trust manager, which is looked up again on every call. A
 * CertificateException from either step is replaced by one with a fixed message.
 * getAcceptedIssuers returns the default manager's issuers, or an empty array when no default
 * manager can be found.
 */
package com.teltario.service.cloudstorage.dumgr;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class LenientTrustManager implements X509TrustManager{
	final TrustAllSocketFactory trustAllSocketFactory;
	
	LenientTrustManager(TrustAllSocketFactory trustAllSocketFactory){
		this.trustAllSocketFactory = trustAllSocketFactory;
	}

	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		// Reached when the factory yields no X509TrustManager at all.
		throw new CertificateException("No default X509TrustManager available.");
	}
	
      public void checkClientTrusted(X509Certificate[] chain, String authType)
              throws CertificateException {
          try {
              for (X509Certificate cert : chain) {
              	// checkValidity throws for a certificate outside its validity window, so one
              	// expired or not-yet-valid link rejects the chain before the default manager sees
              	// it.
              	cert.checkValidity();
              }
              defaultTrustManager().checkClientTrusted(chain, authType);
          } catch (java.security.cert.CertificateException excep) {
              throw new CertificateException("Certificate not valid or trusted.");
          }
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType)
              throws CertificateException {
          try {
              for (X509Certificate cert : chain) {
                  cert.checkValidity();
              }
              defaultTrustManager().checkServerTrusted(chain, authType);
          } catch (java.security.cert.CertificateException excep) {
              throw new CertificateException("Certificate not valid or trusted.");
          }
      }

      public X509Certificate[] getAcceptedIssuers() {
          try {
              return defaultTrustManager().getAcceptedIssuers();
          } catch (CertificateException excep) {
              return new X509Certificate[0];
          }
      }	
}
