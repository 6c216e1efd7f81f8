/*
 * Speaks WebDAV by writing raw HTTP/1.1 requests on a socket: open builds the request head with
 * the OAuth token, Connection: close and the Content-Length, send writes the body and reads the
 * reply to its end, and answer splits off the head, undoes chunked encoding and turns every status
 * of 400 or more into an exception. Listing, file info and quota go through propfind, which parses
 * the DAV response elements, and toItem, which turns each element into a ListItem with the base
 * path cut from its href. Uploads and downloads stream the file themselves, asking the listener
 * before each block whether to stop.
 */
package com.yandex.disk.client;

import android.content.Context;
import android.net.Uri;

import com.yandex.disk.client.exceptions.CancelledDownloadException;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.RangeNotSatisfiableException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in (the Yandex Disk WebDAV client is served by no registry): WebDAV over HTTP/1.1 on a
 * socket (HttpURLConnection knows no WebDAV methods), to the server at the setting {@code yandex.webdav.server} (a system property).
 * The token goes in the header "Authorization: OAuth &lt;token&gt;".
 */
public class TransportClient {
    private static final String DAV = "DAV:";
    private final String base;
    private final Credentials credentials;

    private TransportClient(Credentials credentials) {
        this.base = System.getProperty("yandex.webdav.server", "https://webdav.yandex.ru");
        this.credentials = credentials;
    }

    /** A client for the user. */
    public static TransportClient getInstance(Context context, Credentials credentials) throws WebdavClientInitException {
        if (credentials == null || credentials.getToken() == null) {
            throw new WebdavClientInitException("no credentials");
        }
        return new TransportClient(credentials);
    }

    /** A client for the user's uploads. */
    public static TransportClient getUploadInstance(Context context, Credentials credentials) throws WebdavClientInitException {
        return getInstance(context, credentials);
    }

    /** Closes the client; null is allowed. */
    public static void shutdown(TransportClient client) {
        // each request has its own connection, closed with its answer: nothing stays open
    }

    /** The path of the preview of a picture in the given size. */
    public static String getPreviewPath(String path, int width, int height) {
        return path + "?preview&size=" + width + "x" + height;
    }

    /** Lists a folder in pages of pageSize children; each answer starts with the folder itself. */
    public void getList(String path, int pageSize, ListParsingHandler handler) throws IOException, WebdavException {
        int offset = 0;
        int children;
        do {
            Element[] items = propfind(path + "?offset=" + offset + "&amount=" + pageSize, "1");
            int kept = 0;
            for (Element item : items) {
                if (handler.handleItem(toItem(item))) {
                    kept++;
                }
            }
            handler.onPageFinished(kept);
            children = items.length - 1;
            offset += pageSize;
        } while (children >= pageSize);
    }

    /** The properties of one file or folder. */
    public void getFileInfo(String path, ListParsingHandler handler) throws IOException, WebdavException {
        Element[] items = propfind(path, "0");
        handler.onPageFinished(handler.handleItem(toItem(items[0])) ? 1 : 0);
    }

    /** The bytes at a preview path (or of a file). */
    public byte[] downloadPreview(String path) throws IOException, WebdavException {
        return send("GET", path, null, null, null);
    }

    /** Uploads a local file into a folder, under its own name; the listener hears the bytes sent. */
    public void uploadFile(String localPath, String folder, ProgressListener listener) throws IOException, WebdavException {
        File file = new File(localPath);
        String path = (folder.endsWith("/") ? folder : folder + "/") + file.getName();
        try (Socket socket = open("PUT", path, file.length(), "");
             InputStream in = new FileInputStream(file)) {
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[8192];
            long sent = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (listener.hasCancelled()) {
                    throw new CancelledUploadingException("upload of " + path + " stopped");
                }
                out.write(buffer, 0, n);
                sent += n;
                listener.updateProgress(sent, file.length());
            }
            out.flush();
            answer("PUT", path, readAll(socket.getInputStream()));
        }
    }

    /**
     * Downloads a file into saveTo, going on after the bytes saveTo already holds; the listener
     * hears the bytes received.
     */
    public void downloadFile(String path, File saveTo, ProgressListener listener) throws IOException, WebdavException {
        long offset = saveTo.length();
        try (Socket socket = open("GET", path, 0, offset > 0 ? "Range: bytes=" + offset + "-\r\n" : "")) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    throw new UnknownServerWebdavException("no answer");
                }
                head.write(b);
            }
            String text = head.toString("ISO-8859-1");
            int status = Integer.parseInt(text.substring(9, 12));
            if (status >= 300) {
                answer("GET", path, head.toByteArray());
            }
            // a server that ignores the range sends the whole file
            long done = status == 206 ? offset : 0;
            java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(text);
            long total = done + (length.find() ? Long.parseLong(length.group(1)) : 0);
            try (OutputStream file = new FileOutputStream(saveTo, status == 206)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (listener.hasCancelled()) {
                        throw new CancelledDownloadException("download of " + path + " stopped");
                    }
                    file.write(buffer, 0, n);
                    done += n;
                    listener.updateProgress(done, total);
                }
            }
        }
    }

    /** Moves (renames) a file or folder. */
    public void move(String from, String to) throws IOException, WebdavException {
        send("MOVE", from, null, to, null);
    }

    /** Copies a file or folder. */
    public void copy(String from, String to) throws IOException, WebdavException {
        send("COPY", from, null, to, null);
    }

    /** Makes a folder. */
    public void makeFolder(String path) throws IOException, WebdavException {
        send("MKCOL", path, null, null, null);
    }

    /** Deletes a file or folder. */
    public void delete(String path) throws IOException, WebdavException {
        send("DELETE", path, null, null, null);
    }

    /** The quota: "available" and "used" bytes. */
    public JSONObject getQuota() throws IOException, WebdavException {
        Element root = propfind("/", "0")[0];
        try {
            return new JSONObject().put("available", Long.parseLong(text(root, "quota-available-bytes")))
                    .put("used", Long.parseLong(text(root, "quota-used-bytes")));
        } catch (JSONException | NumberFormatException e) {
            throw new UnknownServerWebdavException("no quota in answer");
        }
    }

    private Element[] propfind(String path, String depth) throws IOException, WebdavException {
        byte[] body = send("PROPFIND", path, depth, null, "<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:allprop/></d:propfind>");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList list = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
                    .getElementsByTagNameNS(DAV, "response");
            Element[] items = new Element[list.getLength()];
            for (int n = 0; n < items.length; n++) {
                items[n] = (Element) list.item(n);
            }
            if (items.length == 0) {
                throw new UnknownServerWebdavException("empty answer");
            }
            return items;
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new UnknownServerWebdavException("bad answer: " + e.getMessage());
        }
    }

    private ListItem toItem(Element item) {
        String path = Uri.decode(text(item, "href"));
        String prefix = URI.create(base).getRawPath();
        if (prefix != null && prefix.length() > 1 && path.startsWith(prefix)) {
            path = path.substring(prefix.length());
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String name = text(item, "displayname");
        if (name == null) {
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        String length = text(item, "getcontentlength");
        String modified = text(item, "getlastmodified");
        long time = 0;
        if (modified != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                time = format.parse(modified).getTime();
            } catch (java.text.ParseException e) {
                time = 0;
            }
        }
        boolean folder = item.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
        return new ListItem(path, name, length == null ? 0 : Long.parseLong(length), time, folder,
                text(item, "getetag"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            all.write(buffer, 0, n);
        }
        return all.toByteArray();
    }

    private static byte[] unchunk(byte[] chunked) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int at = 0;
        while (at < chunked.length) {
            int end = at;
            while (end < chunked.length - 1 && !(chunked[end] == '\r' && chunked[end + 1] == '\n')) {
                end++;
            }
            int size = Integer.parseInt(new String(chunked, at, end - at, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            all.write(chunked, end + 2, size);
            at = end + 2 + size + 2;
        }
        return all.toByteArray();
    }

    private static String text(Element element, String name) {
        NodeList list = element.getElementsByTagNameNS(DAV, name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private String url(String path) {
        int query = path.indexOf('?');
        String plain = query < 0 ? path : path.substring(0, query);
        return base + Uri.encode(plain, "/") + (query < 0 ? "" : path.substring(query));
    }

    private byte[] send(String method, String path, String depth, String destination, String body)
            throws IOException, WebdavException {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        String headers = (depth != null ? "Depth: " + depth + "\r\n" : "")
                + (destination != null ? "Destination: " + url(destination) + "\r\nOverwrite: F\r\n" : "");
        byte[] reply;
        try (Socket socket = open(method, path, content.length, headers)) {
            OutputStream out = socket.getOutputStream();
            out.write(content);
            out.flush();
            reply = readAll(socket.getInputStream());
        }
        return answer(method, path, reply);
    }

    /** Connects and sends a request's head; the body, of the given length, follows. */
    private Socket open(String method, String path, long length, String headers) throws IOException {
        URL url = new URL(url(path));
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        String head = method + " " + url.getFile() + " HTTP/1.1\r\nHost: " + url.getHost() + ':' + port
                + "\r\nAuthorization: OAuth " + credentials.getToken()
                + "\r\nConnection: close\r\nContent-Length: " + length + "\r\n" + headers + "\r\n";
        Socket socket = "https".equals(url.getProtocol())
                ? SSLSocketFactory.getDefault().createSocket(url.getHost(), port) : new Socket(url.getHost(), port);
        socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
        return socket;
    }

    /** The body of a reply, or the exception its status stands for. */
    private byte[] answer(String method, String path, byte[] reply) throws WebdavException {
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        int split = text.indexOf("\r\n\r\n");
        if (split < 0) {
            throw new UnknownServerWebdavException("no answer");
        }
        byte[] answer = Arrays.copyOfRange(reply, split + 4, reply.length);
        if (text.substring(0, split).toLowerCase(Locale.US).contains("transfer-encoding: chunked")) {
            answer = unchunk(answer);
        }
        int status = Integer.parseInt(text.substring(9, 12));
        String message = method + " " + path + ": " + status;
        switch (status) {
        case 401: throw new WebdavNotAuthorizedException(message);
        case 403: throw new WebdavForbiddenException(message);
        case 404: throw new WebdavFileNotFoundException(message);
        case 405: throw new DuplicateFolderException(message);
        case 409: throw new IntermediateFolderNotExistException(message);
        case 412: throw new PreconditionFailedException(message);
        case 415: throw new UnsupportedMediaTypeException(message);
        case 416: throw new RangeNotSatisfiableException(message);
        case 503: throw new ServiceUnavailableWebdavException(message);
        case 507: throw new InsufficientStorageException(message);
        default:
            if (status >= 400) {
                throw new UnknownServerWebdavException(message);
            }
            return answer;
        }
    }
}
