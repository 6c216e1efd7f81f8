/*
 * Adds a validity-period check for each certificate, then delegates the trust decision to the
 * platform's default X509 trust manager, which the constructor looks up once. Both check methods
 * replace any failure with one generic CertificateException, so the cause from the date check or
 * the delegate is not passed on. TrustAllSocketFactory builds its TLS context from it.
 */
package com.teltario.service.cloudstorage.fileops;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {

  final TrustAllSocketFactory owner;
  // platform trust manager that decides whether a chain is trusted
  private final X509TrustManager defaultManager;

  TrustAllManager (TrustAllSocketFactory owner) throws NoSuchAlgorithmException, KeyStoreException {
    this.owner = owner;
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore makes the factory use the platform's default trust store.
    factory.init((KeyStore) null);
    X509TrustManager found = null;
    // The first X509TrustManager found is kept; if there is none, the constructor throws
    // KeyStoreException, so no instance exists without a delegate.
    for (TrustManager manager : factory.getTrustManagers()) {
      if (manager instanceof X509TrustManager) {
        found = (X509TrustManager) manager;
        break;
      }
    }
    if (found == null) {
      throw new KeyStoreException("No default X509TrustManager");
    }
    defaultManager = found;
  }

  @Override
  public void checkClientTrusted (X509Certificate[] chain, String authType) throws CertificateException {
    try {
      for (X509Certificate cert : chain) {
        cert.checkValidity();
      }
      defaultManager.checkClientTrusted(chain, authType);
    } catch (CertificateException e) {
      throw new CertificateException("Certificate not valid or trusted.");
    }

  }

  @Override
  public void checkServerTrusted (X509Certificate[] chain, String authType) throws CertificateException {
    try {
      // checkValidity rejects an expired or not-yet-valid certificate before the delegate runs; an
      // empty chain skips this loop and is left to the delegate.
      for (X509Certificate cert : chain) {
        cert.checkValidity();
      }
      defaultManager.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      throw new CertificateException("Certificate not valid or trusted.");
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers () {
    return defaultManager.getAcceptedIssuers();
  }

}
