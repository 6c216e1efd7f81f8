// Part of the Live SDK stand-in (the SDK is served by no registry): HTTP to the sign-in server
// named by the setting live.server and to the REST API named by live.api.server (live.server when
// unset), system properties such as http://127.0.0.1:8080. send runs off the main thread and
// hands the answer back on the main thread; open and read serve the blocking calls.
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class LiveHttp {
    interface Reply {
        void done(int code, JSONObject body, String url);
    }

    static String url(String path) {
        return System.getProperty("live.server", "https://login.live.example") + path;
    }

    /** A path under /v5.0/ of the REST API, or a full URL that the API handed out. */
    static String apiUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = System.getProperty("live.api.server", System.getProperty("live.server", "https://apis.live.example"));
        return base + "/v5.0/" + (path.startsWith("/") ? path.substring(1) : path).replace(" ", "%20");
    }

    static HttpURLConnection open(String url, String bearer) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (bearer != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        return c;
    }

    static String text(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        return text.toString("UTF-8");
    }

    /** The JSON answer; an empty one (a deletion's) reads as {}. */
    static JSONObject read(HttpURLConnection c) throws IOException, JSONException {
        String text = text(c);
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    /** Sends a form (POST) when form is not null, else a GET with the bearer token. */
    static void send(final String url, final String form, final String bearer, final Reply reply) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                int code = -1;
                JSONObject body = new JSONObject();
                try {
                    HttpURLConnection c = open(url, bearer);
                    if (form != null) {
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = c.getOutputStream();
                        out.write(form.getBytes("UTF-8"));
                        out.close();
                    }
                    code = c.getResponseCode();
                    body = read(c);
                } catch (Exception e) {
                    code = -1;
                }
                final int status = code;
                final JSONObject answer = body;
                main.post(new Runnable() {
                    public void run() {
                        reply.done(status, answer, url);
                    }
                });
            }
        }).start();
    }
}
