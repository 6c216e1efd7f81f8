/*
 * Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: the API
 * client DropboxAPI, with its nested types (Entry, Account, DropboxLink, DropboxInputStream,
 * ThumbSize, ThumbFormat, ChunkedUploadResponse). It speaks JSON over HTTP to the server at the
 * setting dropbox.api.server (a system property), signing each request with the session's app
 * keys and token (OAuth 1, PLAINTEXT).
 */
package com.dropbox.client2;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;

public class DropboxAPI<S extends AndroidAuthSession> {
    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    /** Metadata of a path, with its contents when list is set. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException, DropboxIOException, DropboxParseException {
        return new Entry(json("GET", "/1/metadata/dropbox" + path, "list", String.valueOf(list),
                "file_limit", String.valueOf(fileLimit)));
    }

    /** Creates a folder. */
    public Entry createFolder(String path)
            throws DropboxException, DropboxIOException, DropboxParseException {
        return new Entry(json("POST", "/1/fileops/create_folder", "root", "dropbox", "path", path));
    }

    /** Moves an entry. */
    public Entry move(String from, String to)
            throws DropboxException, DropboxIOException, DropboxParseException {
        return new Entry(json("POST", "/1/fileops/move", "root", "dropbox", "from_path", from, "to_path", to));
    }

    /** Copies an entry. */
    public Entry copy(String from, String to)
            throws DropboxException, DropboxIOException, DropboxParseException {
        return new Entry(json("POST", "/1/fileops/copy", "root", "dropbox", "from_path", from, "to_path", to));
    }

    /** Deletes an entry. */
    public void delete(String path)
            throws DropboxException, DropboxIOException, DropboxParseException {
        json("POST", "/1/fileops/delete", "root", "dropbox", "path", path);
    }

    /** The account's info and quota. */
    public Account accountInfo() throws DropboxException, DropboxIOException, DropboxParseException {
        JSONObject info = json("GET", "/1/account/info");
        JSONObject quota = info.optJSONObject("quota_info");
        return new Account(info.optString("display_name"), quota.optLong("quota"), quota.optLong("normal"), quota.optLong("shared"));
    }

    /** Entries under a path whose names hold the query. */
    public List<Entry> search(String path, String query, int limit, boolean includeDeleted)
            throws DropboxException, DropboxIOException, DropboxParseException {
        JSONArray found = new JSONArray();
        try {
            found = new JSONArray(new String(request("GET", "/1/search/dropbox" + path, "query", query,
                    "file_limit", String.valueOf(limit)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new DropboxParseException(e);
        }
        List<Entry> entries = new ArrayList<>();
        for (int n = 0; n < found.length(); n++) {
            entries.add(new Entry(found.optJSONObject(n)));
        }
        return entries;
    }

    /** A link that streams the file's content. */
    public DropboxLink media(String path, boolean ssl)
            throws DropboxException, DropboxIOException, DropboxParseException {
        JSONObject link = json("POST", "/1/media/dropbox" + path);
        return new DropboxLink(link.optString("url"), link.optString("expires"));
    }

    /** Writes a thumbnail of an image file to out. */
    public void getThumbnail(String path, OutputStream out, ThumbSize size, ThumbFormat format, ProgressListener listener)
            throws DropboxException, DropboxIOException, DropboxParseException {
        byte[] image = request("GET", "/1/thumbnails/dropbox" + path, "size", size.name().toLowerCase(),
                "format", format.name());
        try {
            out.write(image);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        if (listener != null) {
            listener.onProgress(image.length, image.length);
        }
    }

    /** The session. */
    public S getSession() {
        return session;
    }

    /** Uploads a file in one request; a file of the same name is kept and the new one renamed. */
    public Entry putFile(String path, InputStream in, long length, String parentRev, ProgressListener listener)
            throws DropboxException, DropboxIOException {
        HttpPut put = new HttpPut(RESTUtility.buildURL(session.getContentServer(), 1, "/files_put/" + session.getAccessType() + path,
                new String[] {"overwrite", "false", "parent_rev", parentRev}));
        session.sign(put);
        put.setEntity(new InputStreamEntity(listener == null ? in : RESTUtility.counting(in, listener, length), length));
        return new Entry(RESTUtility.json(RESTUtility.execute(session, put, 180000)));
    }

    /** The request that sends one chunk of a chunked upload, not yet sent. */
    public HttpPut chunkedUploadRequest(InputStream in, long length, ProgressListener listener, long offset, String uploadId) {
        HttpPut put = new HttpPut(RESTUtility.buildURL(session.getContentServer(), 1, "/chunked_upload/", offset == 0 ? new String[0]
                : new String[] {"upload_id", uploadId, "offset", String.valueOf(offset)}));
        session.sign(put);
        put.setEntity(new InputStreamEntity(listener == null ? in : RESTUtility.counting(in, listener, length), length));
        return put;
    }

    private JSONObject json(String method, String path, String... params)
            throws DropboxException, DropboxIOException, DropboxParseException {
        try {
            return new JSONObject(new String(request(method, path, params), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new DropboxParseException(e);
        }
    }

    private byte[] request(String method, String path, String... params)
            throws DropboxException, DropboxIOException {
        try {
            StringBuilder url = new StringBuilder(session.getAPIServer())
                    .append(URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20"));
            for (int n = 0; n < params.length; n += 2) {
                url.append(n == 0 ? '?' : '&').append(params[n]).append('=')
                        .append(URLEncoder.encode(params[n + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", session.authorization());
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            if (status >= 300) {
                throw new DropboxServerException(status, body.toString("UTF-8"));
            }
            return body.toByteArray();
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /**
     * An entry's metadata (size in bytes and as text, whether it is a folder, modified and client
     * times, path, mime type, revision, a folder's contents).
     */
    public static class Entry {
        public long bytes;
        public boolean isDir;
        public String modified;
        public String clientMtime;
        public String path;
        public String mimeType;
        public String rev;
        public String size;
        public List<Entry> contents;

        public Entry(Map<String, Object> json) {
            this(new JSONObject(json));
        }

        public Entry(JSONObject json) {
            bytes = json.optLong("bytes");
            size = json.optString("size", bytes + " bytes");
            isDir = json.optBoolean("is_dir");
            modified = json.optString("modified", null);
            clientMtime = json.optString("client_mtime", null);
            path = json.optString("path");
            mimeType = json.optString("mime_type", null);
            rev = json.optString("rev", null);
            JSONArray children = json.optJSONArray("contents");
            if (children != null) {
                contents = new ArrayList<>();
                for (int n = 0; n < children.length(); n++) {
                    contents.add(new Entry(children.optJSONObject(n)));
                }
            }
        }

        /** The entry's name, the last part of its path. */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The folder holding the entry, with a trailing slash. */
        public String parentPath() {
            return path.equals("/") ? null : path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    /** The account's info: its name, quota, bytes used and shared. */
    public static class Account {
        public final String displayName;
        public final long quota;
        public final long quotaNormal;
        public final long quotaShared;

        public Account(String displayName, long quota, long quotaNormal, long quotaShared) {
            this.displayName = displayName;
            this.quota = quota;
            this.quotaNormal = quotaNormal;
            this.quotaShared = quotaShared;
        }
    }

    /** A link to a file's content. */
    public static class DropboxLink {
        public final String url;
        public final String expires;

        public DropboxLink(String url, String expires) {
            this.url = url;
            this.expires = expires;
        }
    }

    /** The stream of a file's content from the server's answer. */
    public static class DropboxInputStream extends FilterInputStream {
        private final HttpUriRequest request;

        public DropboxInputStream(HttpUriRequest request, HttpResponse response) throws DropboxIOException {
            super(null);
            this.request = request;
            try {
                in = response.getEntity().getContent();
            } catch (IOException e) {
                throw new DropboxIOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            request.abort();
            super.close();
        }
    }

    /** A thumbnail's size, sent to the server as its name in lower case. */
    public enum ThumbSize {
        ICON_32x32, ICON_64x64, ICON_128x128, ICON_256x256,
        BESTFIT_320x240, BESTFIT_480x320, BESTFIT_640x480, BESTFIT_960x640, BESTFIT_1024x768
    }

    /** A thumbnail's image format. */
    public enum ThumbFormat {
        JPEG, PNG
    }

    /** The server's answer to a chunk of a chunked upload: the upload's id and the bytes it holds. */
    public static class ChunkedUploadResponse {
        private final String uploadId;
        private final long offset;

        public ChunkedUploadResponse(Map<String, Object> answer) {
            uploadId = (String) answer.get("upload_id");
            offset = (Long) answer.get("offset");
        }

        public String getUploadId() {
            return uploadId;
        }

        public long getOffset() {
            return offset;
        }
    }
}
