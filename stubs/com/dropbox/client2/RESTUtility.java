/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the SDK's own names: the REST helpers: the server's date format, request URLs, sending a signed request and reading its JSON answer. */
package com.dropbox.client2;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

public class RESTUtility {
    public static final String FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    /** Parses a date as the server writes it; null when it can't be read. */
    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The URL of a call: the server, the API version, the path and the parameters that have a value. */
    public static String buildURL(String server, int version, String path, String[] params) {
        try {
            StringBuilder url = new StringBuilder(server).append('/').append(version)
                    .append(URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20"));
            char separator = '?';
            for (int n = 0; n + 1 < params.length; n += 2) {
                if (params[n + 1] != null) {
                    url.append(separator).append(params[n]).append('=').append(URLEncoder.encode(params[n + 1], "UTF-8"));
                    separator = '&';
                }
            }
            return url.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a signed request; an answer other than 200 or 206 is thrown as the server's error. */
    public static HttpResponse execute(Session session, HttpUriRequest request) throws DropboxException {
        try {
            return execute(session, request, 0);
        } catch (DropboxIOException e) {
            throw new DropboxException(String.valueOf(e.getCause()));
        }
    }

    /** Sends a signed request with a timeout in ms (0: none). */
    public static HttpResponse execute(Session session, HttpUriRequest request, int timeout) throws DropboxServerException, DropboxIOException {
        // the client of Android's own org.apache.http (which the newer builders don't run on)
        DefaultHttpClient client = new DefaultHttpClient();
        if (timeout > 0) {
            HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
        }
        HttpResponse response;
        try {
            response = client.execute(request);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        int status = response.getStatusLine().getStatusCode();
        if (status != 200 && status != 206) {
            String body = "";
            try {
                body = response.getEntity() == null ? "" : new String(read(response.getEntity().getContent()), "UTF-8");
            } catch (IOException e) {
                // the status alone tells the error
            }
            throw new DropboxServerException(status, body);
        }
        return response;
    }

    /** The JSON answer of a response, as maps, lists, strings, booleans and longs. */
    public static Object parseAsJSON(HttpResponse response) throws DropboxException {
        try {
            return toJava(new JSONTokener(new String(read(response.getEntity().getContent()), "UTF-8")).nextValue());
        } catch (IOException | JSONException e) {
            throw new DropboxException(e.toString());
        }
    }

    static JSONObject json(HttpResponse response) throws DropboxException {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) parseAsJSON(response);
        return new JSONObject(map);
    }

    static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) value).get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int n = 0; n < ((JSONArray) value).length(); n++) {
                list.add(toJava(((JSONArray) value).get(n)));
            }
            return list;
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toByteArray();
    }

    /** A stream that tells the listener how much of total was read. */
    static InputStream counting(InputStream in, final ProgressListener listener, final long total) {
        return new FilterInputStream(in) {
            long done;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    done += n;
                    listener.onProgress(done, total);
                }
                return n;
            }
        };
    }
}
