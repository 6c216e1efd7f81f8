/*
 * Hostname verifier that the download task installs process-wide; each call is passed unchanged to
 * the platform verifier, so the accept/reject result is the platform's.
 */
package com.teltario.service.cloudstorage.dumgr;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class CheckedHostnameVerifier implements HostnameVerifier {
	// platform verifier, taken before this class is installed as the default
	private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	final DownloadFileTask4 downloadTask;
	
	CheckedHostnameVerifier(DownloadFileTask4 downloadTask) {
		this.downloadTask = downloadTask;
	}
	
	@Override
    public boolean verify(String hostname, SSLSession session) {
        return DEFAULT_VERIFIER.verify(hostname, session);
    }
}
