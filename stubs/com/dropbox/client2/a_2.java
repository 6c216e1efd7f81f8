/*
 * Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the
 * API client. It speaks JSON over HTTP to the server at the setting dropbox.api.server (a system
 * property), signing each request with the session's app keys and token (OAuth 1, PLAINTEXT).
 */
package com.dropbox.client2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;

import com.dropbox.client2.a.h;

public class a_2<S extends com.dropbox.client2.android.a_2> {
    private final S session;

    public a_2(S session) {
        this.session = session;
    }

    /** Metadata of a path, with its contents when list is set. */
    public j a(String path, int fileLimit, String hash, boolean list, String rev)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        return new j(json("GET", "/1/metadata/dropbox" + path, "list", String.valueOf(list),
                "file_limit", String.valueOf(fileLimit)));
    }

    /** Creates a folder. */
    public j a(String path)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        return new j(json("POST", "/1/fileops/create_folder", "root", "dropbox", "path", path));
    }

    /** Moves an entry. */
    public j a(String from, String to)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        return new j(json("POST", "/1/fileops/move", "root", "dropbox", "from_path", from, "to_path", to));
    }

    /** Copies an entry. */
    public j b(String from, String to)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        return new j(json("POST", "/1/fileops/copy", "root", "dropbox", "from_path", from, "to_path", to));
    }

    /** Deletes an entry. */
    public void b(String path)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        json("POST", "/1/fileops/delete", "root", "dropbox", "path", path);
    }

    /** The account's info and quota. */
    public c_2 b() throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        JSONObject info = json("GET", "/1/account/info");
        JSONObject quota = info.optJSONObject("quota_info");
        return new c_2(info.optString("display_name"), quota.optLong("quota"), quota.optLong("normal"), quota.optLong("shared"));
    }

    /** Entries under a path whose names hold the query. */
    public List<j> a(String path, String query, int limit, boolean includeDeleted)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        JSONArray found = new JSONArray();
        try {
            found = new JSONArray(new String(request("GET", "/1/search/dropbox" + path, "query", query,
                    "file_limit", String.valueOf(limit)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new com.dropbox.client2.a.a_2(e);
        }
        List<j> entries = new ArrayList<>();
        for (int n = 0; n < found.length(); n++) {
            entries.add(new j(found.optJSONObject(n)));
        }
        return entries;
    }

    /** A link that streams the file's content. */
    public i a(String path, boolean ssl)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        JSONObject link = json("POST", "/1/media/dropbox" + path);
        return new i(link.optString("url"), link.optString("expires"));
    }

    /** Writes a thumbnail of an image file to out. */
    public void a(String path, OutputStream out, p size, o format, r listener)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        byte[] image = request("GET", "/1/thumbnails/dropbox" + path, "size", size.name().toLowerCase(),
                "format", format.name());
        try {
            out.write(image);
        } catch (IOException e) {
            throw new com.dropbox.client2.a.b_2(e);
        }
        if (listener != null) {
            listener.a(image.length, image.length);
        }
    }

    /** The session. */
    public S a() {
        return session;
    }

    /** Uploads a file in one request; a file of the same name is kept and the new one renamed. */
    public j a(String path, InputStream in, long length, String parentRev, r listener)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2 {
        HttpPut put = new HttpPut(v.a(session.g(), 1, "/files_put/" + session.a() + path,
                new String[] {"overwrite", "false", "parent_rev", parentRev}));
        session.a(put);
        put.setEntity(new InputStreamEntity(listener == null ? in : v.counting(in, listener, length), length));
        return new j(v.json(v.a(session, put, 180000)));
    }

    /** The request that sends one chunk of a chunked upload, not yet sent. */
    public HttpPut a(InputStream in, long length, r listener, long offset, String uploadId) {
        HttpPut put = new HttpPut(v.a(session.g(), 1, "/chunked_upload/", offset == 0 ? new String[0]
                : new String[] {"upload_id", uploadId, "offset", String.valueOf(offset)}));
        session.a(put);
        put.setEntity(new InputStreamEntity(listener == null ? in : v.counting(in, listener, length), length));
        return put;
    }

    private JSONObject json(String method, String path, String... params)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2, com.dropbox.client2.a.a_2 {
        try {
            return new JSONObject(new String(request(method, path, params), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new com.dropbox.client2.a.a_2(e);
        }
    }

    private byte[] request(String method, String path, String... params)
            throws com.dropbox.client2.a.j, com.dropbox.client2.a.b_2 {
        try {
            StringBuilder url = new StringBuilder(session.g())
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
                throw new h(status, body.toString("UTF-8"));
            }
            return body.toByteArray();
        } catch (IOException e) {
            throw new com.dropbox.client2.a.b_2(e);
        }
    }
}
