// Part of the Live SDK stand-in (the SDK is served by no registry): HTTP to the sign-in and REST
// server named by the setting live.server (a system property, e.g. http://127.0.0.1:8080), off
// the main thread, with the answer handed back on the main thread.
package com.teltario.service.OneDriveAuthenticator.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class LiveHttp {
    interface Reply {
        void done(int code, JSONObject body, String url);
    }

    static String url(String path) {
        return System.getProperty("live.server", "https://login.live.example") + path;
    }

    /** Sends a form (POST) when form is not null, else a GET with the bearer token. */
    static void send(final String path, final String form, final String bearer, final Reply reply) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                int code = -1;
                JSONObject body = new JSONObject();
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
                    if (bearer != null) {
                        c.setRequestProperty("Authorization", "Bearer " + bearer);
                    }
                    if (form != null) {
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = c.getOutputStream();
                        out.write(form.getBytes("UTF-8"));
                        out.close();
                    }
                    code = c.getResponseCode();
                    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                    body = new JSONObject(text.size() > 0 ? text.toString("UTF-8") : "{}");
                } catch (Exception e) {
                    code = -1;
                }
                final int status = code;
                final JSONObject answer = body;
                main.post(new Runnable() {
                    public void run() {
                        reply.done(status, answer, url(path));
                    }
                });
            }
        }).start();
    }
}
