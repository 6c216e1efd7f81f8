// Stand-in for Google's API host (Drive v2 and the sign-in token service), which can't be reached
// here: plain Java HTTP on 127.0.0.1 over a folder, the My Drive of one account. It answers the
// calls that google-api-services-drive v2 makes: files list (the q terms the app sends), get,
// insert, patch, copy, delete, trash, children, about, thumbnails, media download and resumable
// upload. Tokens come from /oauth2/v4/token, for the account once it has consented (form field
// consent=yes, sent after the sign-in stand-in's consent page) and until revoke(); a token that
// expireTokens() dropped is answered 401. As Drive, it keeps files of one title side by side: a
// new file whose title is taken in its folder gets a free name on disk ("a (2).txt") and keeps its
// title. A run points the setting googleapis.server at url().
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/**
 * Serves Drive v2 calls for one account from a local folder, where each file has one parent and a
 * short id such as f1; in Drive a file may have several parents and its id is a long opaque
 * string.
 */
public class DriveServer {
    static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern TERM = Pattern.compile(
            "(trashed|starred) = (true|false)|'([^']*)' in parents|sharedWithMe|mimeType = '([^']*)'|title contains '((?:[^'\\\\]|\\\\.)*)'");

    private final HttpServer server;
    private final File root;
    private final String account;
    private boolean consented;
    private final Set<String> tokens = new HashSet<>();
    /** Ids are given to files as the server first sees them and follow them on rename and move. */
    private final Map<String, File> files = new HashMap<>();
    /** The titles of new files by id, where a title that was taken left them another name on disk. */
    private final Map<String, String> titles = new HashMap<>();
    private final Set<String> starred = new HashSet<>(), shared = new HashSet<>(), trashed = new HashSet<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    private int nextId;
    /** The account's quota in bytes. */
    public long quota = 15L * 1024 * 1024 * 1024;

    public DriveServer(File root, String account) throws IOException {
        this.root = root;
        this.account = account;
        files.put("root", root);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                synchronized (this) {
                    handle(ex);
                }
            } catch (JSONException | RuntimeException e) {
                error(ex, 500, e.toString());
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The account has consented before: tokens are given at once. */
    public synchronized void consent() {
        consented = true;
    }

    /** Tokens given so far stop working; the account's consent stays. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** The account's consent is taken back: no more tokens until it consents again. */
    public synchronized void revoke() {
        consented = false;
        tokens.clear();
    }

    public synchronized void star(File file) {
        starred.add(id(file));
    }

    public synchronized void share(File file) {
        shared.add(id(file));
    }

    public synchronized void trash(File file) {
        trashed.add(id(file));
    }

    private void handle(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = SignInServer.parse(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
        if (path.equals("/oauth2/v4/token")) {
            Map<String, String> form = SignInServer.parse(new String(body(ex), StandardCharsets.UTF_8));
            consented |= account.equals(form.get("account")) && "yes".equals(form.get("consent"));
            if (!account.equals(form.get("account")) || !consented) {
                json(ex, 400, new JSONObject().put("error", account.equals(form.get("account")) ? "consent_required" : "invalid_grant"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            // The token never lapses by time here, only through expireTokens() or revoke(), while
            // Google's access tokens stop working once expires_in seconds have passed.
            json(ex, 200, new JSONObject().put("access_token", token).put("expires_in", 3600));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
            error(ex, 401, "Invalid Credentials");
            return;
        }
        if (path.startsWith("/download/") || path.startsWith("/thumb/")) {
            File file = files.get(path.substring(path.indexOf('/', 1) + 1));
            if (file == null || !file.isFile()) {
                error(ex, 404, "File not found");
            } else if (path.startsWith("/thumb/")) {
                send(ex, 200, thumbnail(file));
            } else {
                download(ex, file);
            }
            return;
        }
        if (path.startsWith("/upload/drive/v2/files")) {
            upload(ex, q, path.substring("/upload/drive/v2/files".length()));
            return;
        }
        if (path.equals("/drive/v2/about")) {
            json(ex, 200, new JSONObject().put("kind", "drive#about").put("quotaBytesTotal", String.valueOf(quota))
                    .put("quotaBytesUsed", String.valueOf(size(root))).put("rootFolderId", "root"));
            return;
        }
        if (!path.startsWith("/drive/v2/files")) {
            error(ex, 404, "Not Found");
            return;
        }
        String[] parts = path.substring("/drive/v2/files".length()).split("/");
        File file = parts.length > 1 ? files.get(parts[1]) : null;
        if (parts.length <= 1) {
            if (method.equals("POST")) {
                created(ex, create(new JSONObject(new String(body(ex), StandardCharsets.UTF_8)), null));
            } else {
                list(ex, q);
            }
            return;
        }
        if (file == null || !file.exists()) {
            error(ex, 404, "File not found: " + parts[1]);
            return;
        }
        String op = parts.length > 2 ? parts[2] : "";
        if (op.equals("children")) {
            JSONArray items = new JSONArray();
            for (File child : children(file)) {
                items.put(new JSONObject().put("kind", "drive#childReference").put("id", id(child)));
            }
            json(ex, 200, new JSONObject().put("kind", "drive#childList").put("items", items));
        } else if (op.equals("trash")) {
            trashed.add(parts[1]);
            json(ex, 200, entry(file));
        } else if (op.equals("copy")) {
            JSONObject meta = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
            File to = target(meta, file.getParentFile(), title(file));
            // Drive keeps files of one title side by side, so it never refuses a copy for its
            // name; here a taken name is answered 409.
            if (to == null || to.exists()) {
                error(ex, to == null ? 404 : 409, "Parent not found or name taken");
            } else {
                Files.copy(file.toPath(), to.toPath());
                json(ex, 200, entry(to));
            }
        } else if (method.equals("DELETE")) {
            delete(file);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else if (method.equals("PATCH") || method.equals("PUT")) {
            JSONObject meta = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
            File to = target(meta, file.getParentFile(), file.getName());
            // A rename or move onto a taken name is also answered 409 here, where Drive would let
            // both files keep that title.
            if (to == null || !to.equals(file) && to.exists()) {
                error(ex, to == null ? 404 : 409, "Parent not found or name taken");
                return;
            }
            if (!to.equals(file)) {
                Files.move(file.toPath(), to.toPath());
                files.put(parts[1], to);
            }
            if (meta.has("title")) {
                titles.remove(parts[1]);
            }
            if (meta.has("labels")) {
                label(starred, parts[1], meta.getJSONObject("labels"), "starred");
                label(trashed, parts[1], meta.getJSONObject("labels"), "trashed");
            }
            json(ex, 200, entry(to));
        } else {
            json(ex, 200, entry(file));
        }
    }

    private static void label(Set<String> set, String id, JSONObject labels, String name) throws JSONException {
        if (labels.has(name)) {
            if (labels.getBoolean(name)) set.add(id); else set.remove(id);
        }
    }

    /** The file that metadata names: its title (or the given name) in its first parent (or the given folder). */
    private File target(JSONObject meta, File folder, String name) throws JSONException {
        JSONArray parents = meta.optJSONArray("parents");
        File parent = parents != null && parents.length() > 0 ? files.get(parents.getJSONObject(0).getString("id")) : folder;
        return parent == null || !parent.isDirectory() ? null : new File(parent, meta.optString("title", name));
    }

    /** Makes the folder or file that metadata names, beside any of the same title; null without its folder. */
    private JSONObject create(JSONObject meta, byte[] content) throws IOException, JSONException {
        File to = target(meta, root, "Untitled");
        if (to == null) {
            return null;
        }
        String title = to.getName();
        for (int i = 2; to.exists(); i++) {
            to = new File(to.getParentFile(), title.replaceFirst("(\\.[^.]*)?$", " (" + i + ")$1"));
        }
        titles.put(id(to), title);
        if (FOLDER.equals(meta.optString("mimeType"))) {
            to.mkdir();
        } else {
            Files.write(to.toPath(), content == null ? new byte[0] : content);
        }
        return entry(to);
    }

    private void list(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        List<File> all = new ArrayList<>();
        walk(root, all);
        String query = q.getOrDefault("q", "");
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(query);
        if (parent.find() && files.get(parent.group(1)) == null) {
            error(ex, 404, "File not found: " + parent.group(1));
            return;
        }
        List<JSONObject> found = new ArrayList<>();
        for (File file : all) {
            String id = id(file);
            boolean match = true;
            // Only terms joined by "and" in the forms TERM knows are read; Drive's "or", "not",
            // date terms and other fields give 400 here instead of results.
            for (String term : query.isEmpty() ? new String[0] : query.split(" and (?=(?:[^']*'[^']*')*[^']*$)")) {
                Matcher m = TERM.matcher(term.trim());
                if (!m.matches()) {
                    error(ex, 400, "Invalid query: " + term);
                    return;
                }
                if (m.group(1) != null) {
                    match &= (m.group(1).equals("trashed") ? trashed : starred).contains(id) == m.group(2).equals("true");
                } else if (m.group(3) != null) {
                    match &= file.getParentFile().equals(files.get(m.group(3)));
                } else if (m.group(4) != null) {
                    match &= m.group(4).equals(mime(file));
                } else if (m.group(5) != null) {
                    String part = m.group(5).replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ROOT);
                    match &= title(file).toLowerCase(Locale.ROOT).contains(part);
                } else {
                    match &= shared.contains(id);
                }
            }
            if (match) {
                found.add(entry(file));
            }
        }
        // The pageToken here is a plain offset into the results, where Drive's page tokens are
        // opaque.
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int max = Integer.parseInt(q.getOrDefault("maxResults", "100"));
        JSONObject page = new JSONObject().put("kind", "drive#fileList")
                .put("items", new JSONArray(found.subList(Math.min(from, found.size()), Math.min(from + max, found.size()))));
        if (from + max < found.size()) {
            page.put("nextPageToken", String.valueOf(from + max));
        }
        json(ex, 200, page);
    }

    /**
     * Resumable upload: the first POST (uploadType=resumable) gives a session URL in Location; each
     * PUT to it sends the bytes that Content-Range names and is answered 308 with the Range kept so
     * far, the last one with the new file. An upload whose range doesn't follow on is refused.
     */
    private void upload(HttpExchange ex, Map<String, String> q, String rest) throws IOException, JSONException {
        byte[] data = body(ex);
        // Only resumable uploads are taken: a request with uploadType media or multipart, which
        // Drive accepts, finds no session here and fails. A file's content can't be replaced
        // through an upload to its id, since that id is looked up as a session.
        if (rest.isEmpty() && "resumable".equals(q.get("uploadType"))) {
            String session = UUID.randomUUID().toString();
            JSONObject meta = new JSONObject(data.length == 0 ? "{}" : new String(data, StandardCharsets.UTF_8));
            File part = File.createTempFile("upload", ".part");
            uploads.put(session, meta.put("part", part.getPath()));
            ex.getResponseHeaders().set("Location", url() + "upload/drive/v2/files/" + session);
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        JSONObject meta = uploads.get(rest.substring(1));
        if (meta == null) {
            error(ex, 404, "Upload session not found");
            return;
        }
        File part = new File(meta.getString("part"));
        Matcher range = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\d+|\\*)").matcher(
                String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (!range.matches() || range.group(2) != null && Long.parseLong(range.group(2)) != part.length()) {
            error(ex, 400, "Bad Content-Range");
            return;
        }
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.seek(part.length());
            out.write(data);
        }
        if (range.group(4).equals("*") || part.length() < Long.parseLong(range.group(4))) {
            if (part.length() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            }
            ex.sendResponseHeaders(308, -1);
            ex.close();
            return;
        }
        uploads.remove(rest.substring(1));
        byte[] content = Files.readAllBytes(part.toPath());
        part.delete();
        created(ex, create(meta, content));
    }

    private static void created(HttpExchange ex, JSONObject file) throws IOException, JSONException {
        if (file == null) {
            error(ex, 404, "Parent not found");
        } else {
            json(ex, 200, file);
        }
    }

    private void download(HttpExchange ex, File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        // Only an open range such as bytes=N- is read; a range with an end such as bytes=0-99,
        // which Drive answers 206 with just those bytes, gets the whole file with 200 here.
        Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            int from = (int) Math.min(Long.parseLong(range.group(1)), content.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            ex.getResponseHeaders().set("Content-Type", mime(file));
            ex.sendResponseHeaders(206, content.length - from == 0 ? -1 : content.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(content, from, content.length - from);
            }
        } else {
            ex.getResponseHeaders().set("Content-Type", mime(file));
            send(ex, 200, content);
        }
    }

    private static byte[] thumbnail(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        double scale = Math.min(1, 220.0 / Math.max(image.getWidth(), image.getHeight()));
        BufferedImage thumb = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        return out.toByteArray();
    }

    private String title(File file) {
        return titles.getOrDefault(id(file), file.getName());
    }

    private String id(File file) {
        for (Map.Entry<String, File> e : files.entrySet()) {
            if (e.getValue().equals(file)) {
                return e.getKey();
            }
        }
        String id = "f" + (++nextId);
        files.put(id, file);
        return id;
    }

    private static String mime(File file) {
        if (file.isDirectory()) {
            return FOLDER;
        }
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        return mime == null ? "application/octet-stream" : mime;
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private JSONObject entry(File file) throws JSONException {
        String id = id(file);
        // Here createdDate is the modification time, because the folder keeps no creation time,
        // while Drive reports when the file was made; every file also reports the owner role, even
        // one listed as sharedWithMe, which in Drive belongs to someone else.
        JSONObject entry = new JSONObject().put("kind", "drive#file").put("id", id).put("title", title(file))
                .put("mimeType", mime(file)).put("modifiedDate", date(file.lastModified()))
                .put("createdDate", date(file.lastModified()))
                .put("labels", new JSONObject().put("starred", starred.contains(id)).put("trashed", trashed.contains(id)))
                .put("shared", shared.contains(id)).put("userPermission", new JSONObject().put("role", "owner"))
                .put("parents", new JSONArray().put(new JSONObject().put("id", id(file.getParentFile()))
                        .put("isRoot", file.getParentFile().equals(root))));
        if (file.isFile()) {
            entry.put("fileSize", String.valueOf(file.length())).put("downloadUrl", url() + "download/" + id);
            if (mime(file).startsWith("image/")) {
                entry.put("thumbnailLink", url() + "thumb/" + id);
            }
        }
        return entry;
    }

    private List<File> children(File folder) {
        File[] list = folder.listFiles();
        List<File> children = new ArrayList<>(Arrays.asList(list == null ? new File[0] : list));
        children.sort(null);
        return children;
    }

    private void walk(File folder, List<File> all) {
        for (File child : children(folder)) {
            all.add(child);
            walk(child, all);
        }
    }

    private static long size(File file) {
        long size = file.isFile() ? file.length() : 0;
        for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
            size += size(child);
        }
        return size;
    }

    private static void delete(File file) {
        for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
            delete(child);
        }
        file.delete();
    }

    /** The request's content, which the client sends gzipped. */
    private static byte[] body(HttpExchange ex) throws IOException {
        return ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).readAllBytes();
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        try {
            // The reason here is always "error", where Drive gives a reason for each case, such as
            // notFound or authError.
            json(ex, status, new JSONObject().put("error", new JSONObject().put("code", status).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("reason", "error").put("message", message)))));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
