package com.teltario.service.asuscloud.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * POSTs a request body to the account servers and hands back the response text. The setting
 * account.server (a system property, e.g. http://127.0.0.1:8080) takes the place of every
 * server host, so a run can point the account clients at a server on this machine.
 */
public class AAEHttp extends AAEConstData {

	protected static URLConnection getHttpClient(String host, String path) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					System.getProperty("account.server", host) + path).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			return connection;
		} catch (Exception e) {
			return null;
		}
	}

	/** Sends body and gives the response text, or null when the server can't be reached or fails. */
	protected static String tryConnect(HttpURLConnection connection, String body) {
		try {
			connection.setRequestProperty("Content-Type", body.startsWith("<")
					? "text/xml; charset=utf-8" : "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			in.close();
			return text.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			connection.disconnect();
		}
	}

	/** The server's status as a number (0 is success); -1 when there was no answer. */
	protected static int IsResultSuccess(String status) {
		try {
			return Integer.parseInt(status.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	protected static NodeList getElementsByTag(Document document, String tag) {
		return document.getElementsByTagName(tag);
	}
}
