// Stand-in for the Live SDK's REST client (the SDK is served by no registry): JSON over HTTP to
// /v5.0/<path> of the REST API (setting live.api.server, see LiveHttp) with the session's token.
// get, post, put and delete send those methods; copy and move are sent as POST with
// X-HTTP-Method-Override; download(url) and download(url, offset) download, uploadAsync uploads
// on the given executor; get(path, listener) answers a listener on the main thread. An answer
// with an "error" is a result, not an exception.
package com.microsoft.live;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class LiveConnectClient {
    private final LiveConnectSession session;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    /**
     * Every failure, from connecting to reading the JSON, comes out as an unchecked
     * LiveOperationException, while the Live SDK's blocking calls declare LiveOperationException
     * as a checked exception.
     */
    private LiveOperation call(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = LiveHttp.open(LiveHttp.apiUrl(path), session.getAccessToken());
            if (method.equals("COPY") || method.equals("MOVE")) {
                c.setRequestProperty("X-HTTP-Method-Override", method);
                method = "POST";
            }
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream out = c.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            return new LiveOperation(LiveHttp.read(c));
        } catch (Exception e) {
            throw new LiveOperationException(e.toString());
        }
    }

    public LiveOperation get(String path) {
        return call("GET", path, null);
    }

    public LiveOperation post(String path, JSONObject body) {
        return call("POST", path, body);
    }

    public LiveOperation put(String path, JSONObject body) {
        return call("PUT", path, body);
    }

    public LiveOperation delete(String path) {
        return call("DELETE", path, null);
    }

    private LiveOperation to(String method, String path, String destination) {
        try {
            return call(method, path, new JSONObject().put("destination", destination));
        } catch (org.json.JSONException e) {
            throw new LiveOperationException(e.toString());
        }
    }

    public LiveOperation copy(String path, String destination) {
        return to("COPY", path, destination);
    }

    public LiveOperation move(String path, String destination) {
        return to("MOVE", path, destination);
    }

    public LiveDownloadOperation download(String url) {
        return download(url, 0);
    }

    /** Downloads from the byte offset on; an error answer is thrown with its text. */
    public LiveDownloadOperation download(String url, long offset) {
        try {
            HttpURLConnection c = LiveHttp.open(LiveHttp.apiUrl(url), session.getAccessToken());
            if (offset > 0) {
                c.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            if (c.getResponseCode() >= 400) {
                throw new LiveOperationException(LiveHttp.text(c));
            }
            return new LiveDownloadOperation(c.getContentLengthLong(), c.getInputStream());
        } catch (java.io.IOException e) {
            throw new LiveOperationException(e.toString());
        }
    }

    /** Uploads the file as name into the folder, reporting progress to the listener. */
    public LiveOperation uploadAsync(final String folder, final String name, final File file, final OverwriteOption option, final LiveUploadOperationListener listener,
            Object userState, Executor executor) {
        final LiveOperation operation = new LiveOperation(null);
        // The listener is called on the executor's thread, unlike the Live SDK, which answers its
        // async listeners on the main thread.
        executor.execute(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection c = LiveHttp.open(LiveHttp.apiUrl(folder + "/files/"
                            + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "?overwrite=" + option.query),
                            session.getAccessToken());
                    operation.connection = c;
                    c.setRequestMethod("PUT");
                    c.setDoOutput(true);
                    long total = file.length();
                    c.setFixedLengthStreamingMode(total);
                    OutputStream out = c.getOutputStream();
                    InputStream in = new FileInputStream(file);
                    byte[] buffer = new byte[65536];
                    long sent = 0;
                    try {
                        for (int n; !operation.cancelled && (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            sent += n;
                            listener.onUploadProgress((int) total, (int) (total - sent), operation);
                        }
                    } finally {
                        in.close();
                    }
                    if (operation.cancelled) {
                        return;
                    }
                    out.close();
                    operation.result = LiveHttp.read(c);
                    listener.onUploadCompleted(operation);
                } catch (Exception e) {
                    if (!operation.cancelled) {
                        listener.onUploadFailed(new LiveOperationException(e.toString()), operation);
                    }
                }
            }
        });
        return operation;
    }

    public void get(String path, final LiveOperationListener listener) {
        LiveHttp.send(LiveHttp.apiUrl(path), null, session.getAccessToken(), new LiveHttp.Reply() {
            public void done(int code, JSONObject body, String url) {
                // An answer holding "error" reaches onComplete here, unlike the Live SDK, which
                // turns such an answer into onError with a LiveOperationException.
                if (code == 200 || body.has("error")) {
                    listener.onComplete(new LiveOperation(body));
                } else {
                    listener.onError(new LiveOperationException("request failed: " + code), new LiveOperation(body));
                }
            }
        });
    }
}
