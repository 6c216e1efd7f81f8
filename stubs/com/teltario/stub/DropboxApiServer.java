// Stand-in for the Dropbox API server (Core API v1 as the SDK stand-in com.dropbox.client2 speaks
// it), which can't be reached here: plain Java HTTP on 127.0.0.1 over a folder. It answers the
// requests of a client that signs with a token pair given to the constructor (401 otherwise):
// metadata, create_folder, move, copy, delete, search, account info, media links, thumbnails, the
// files behind media links, file downloads (with a Range), uploads in one request (files_put) and
// chunked uploads (chunked_upload, commit_chunked_upload; a file of the same name is kept and the
// new one renamed "name (1).ext"). A run points the setting dropbox.api.server at url().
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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Answers Core API v1 calls for one account from a local folder; only paths under the dropbox root
 * are served, the root parameter of fileops is not read, and no earlier revisions are kept.
 */
public class DropboxApiServer {
    private final HttpServer server;
    private final File root;
    private final String token;
    private final String secret;
    /** The account's quota in bytes. */
    public long quota = 2L * 1024 * 1024 * 1024;
    /** The bytes of the chunked uploads under way, by upload id. */
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();

    public DropboxApiServer(File root, String token, String secret) throws IOException {
        this.root = root;
        this.token = token;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (JSONException e) {
                send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (path.startsWith("/files/")) {
            File file = file(path.substring("/files".length()));
            send(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the token and the text after "&" in oauth_signature are compared; Dropbox checks
        // the whole signature, the app's consumer secret included.
        if (auth == null || !auth.contains("oauth_token=\"" + token + "\"")
                || !auth.contains("oauth_signature=\"") || !auth.contains("&" + secret + "\"")) {
            json(ex, 401, new JSONObject().put("error", "Unauthorized"));
            return;
        }
        if (path.equals("/1/account/info")) {
            json(ex, 200, new JSONObject().put("display_name", "user").put("quota_info",
                    new JSONObject().put("quota", quota).put("normal", size(root)).put("shared", 0)));
        } else if (path.startsWith("/1/files/dropbox")) {
            File file = file(path.substring("/1/files/dropbox".length()));
            String range = ex.getRequestHeaders().getFirst("Range");
            if (!file.isFile()) {
                json(ex, 404, new JSONObject().put("error", "File not found"));
                return;
            }
            byte[] content = Files.readAllBytes(file.toPath());
            int from = range == null ? 0 : (int) Math.min(content.length,
                    Long.parseLong(range.replaceAll("^bytes=(\\d+)-.*$", "$1")));
            send(ex, range == null ? 200 : 206, java.util.Arrays.copyOfRange(content, from, content.length));
        } else if (path.startsWith("/1/files_put/dropbox")) {
            // A taken name always gives the new file a name like "name (1).ext" here; Dropbox's
            // files_put overwrites by default (overwrite=true) and heeds parent_rev, and this code
            // reads neither.
            File file = free(file(path.substring("/1/files_put/dropbox".length())));
            file.getParentFile().mkdirs();
            Files.copy(ex.getRequestBody(), file.toPath());
            json(ex, 200, entry(file, false));
        } else if (path.equals("/1/chunked_upload/")) {
            String id = q.get("upload_id");
            ByteArrayOutputStream upload = id == null ? new ByteArrayOutputStream() : uploads.get(id);
            if (id == null) {
                id = Long.toHexString(System.nanoTime());
                uploads.put(id, upload);
            }
            if (upload == null) {
                json(ex, 404, new JSONObject().put("error", "Unknown upload_id"));
                return;
            }
            byte[] chunk = ex.getRequestBody().readAllBytes();
            if (Long.parseLong(q.getOrDefault("offset", "0")) != upload.size()) {
                json(ex, 400, new JSONObject().put("upload_id", id).put("offset", upload.size()));
                return;
            }
            upload.write(chunk);
            json(ex, 200, new JSONObject().put("upload_id", id).put("offset", upload.size())
                    .put("expires", date(System.currentTimeMillis() + 24 * 3600 * 1000L)));
        } else if (path.startsWith("/1/commit_chunked_upload/dropbox")) {
            ByteArrayOutputStream upload = uploads.remove(q.get("upload_id"));
            if (upload == null) {
                json(ex, 400, new JSONObject().put("error", "Unknown upload_id"));
                return;
            }
            // As with files_put, overwrite and parent_rev are not read here, so a taken name
            // always leads to a renamed file.
            File file = free(file(path.substring("/1/commit_chunked_upload/dropbox".length())));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), upload.toByteArray());
            json(ex, 200, entry(file, false));
        } else if (path.startsWith("/1/metadata/dropbox")) {
            File file = file(path.substring("/1/metadata/dropbox".length()));
            if (!file.exists()) {
                json(ex, 404, new JSONObject().put("error", "Path not found"));
            } else {
                // Contents are listed here only for list=true, where Dropbox lists a folder unless
                // list=false is given; hash and file_limit are not read.
                json(ex, 200, entry(file, "true".equals(q.get("list"))));
            }
        } else if (path.startsWith("/1/search/dropbox")) {
            JSONArray found = new JSONArray();
            search(file(path.substring("/1/search/dropbox".length())), q.get("query").toLowerCase(Locale.ROOT), found);
            send(ex, 200, found.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/1/media/dropbox")) {
            String name = path.substring("/1/media/dropbox".length());
            json(ex, file(name).isFile() ? 200 : 404, new JSONObject().put("url", url() + "/files" + name)
                    .put("expires", date(System.currentTimeMillis() + 4 * 3600 * 1000L)));
        } else if (path.startsWith("/1/thumbnails/dropbox")) {
            File file = file(path.substring("/1/thumbnails/dropbox".length()));
            BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
            if (image == null) {
                json(ex, file.isFile() ? 415 : 404, new JSONObject().put("error", "No thumbnail"));
                return;
            }
            // Only a size whose name holds a number, such as the default icon_64x64, is read;
            // Dropbox's named sizes xs, s, m, l and xl have no number and fail here.
            int side = Integer.parseInt(q.getOrDefault("size", "icon_64x64").replaceAll("^[a-z_]*?(\\d+)x.*$", "$1"));
            double scale = Math.min(1, (double) side / Math.max(image.getWidth(), image.getHeight()));
            BufferedImage thumb = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                    Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpeg".equalsIgnoreCase(q.get("format")) ? "jpg" : "png", out);
            send(ex, 200, out.toByteArray());
        } else if (path.startsWith("/1/fileops/")) {
            String op = path.substring("/1/fileops/".length());
            File file = file(q.getOrDefault(op.equals("move") || op.equals("copy") ? "from_path" : "path", "/"));
            File to = op.equals("move") || op.equals("copy") ? file(q.get("to_path")) : null;
            if (op.equals("create_folder") ? file.exists() : !file.exists() || to != null && to.exists()) {
                json(ex, op.equals("create_folder") || to != null && file.exists() ? 403 : 404,
                        new JSONObject().put("error", "Path conflict or not found"));
            } else if (op.equals("create_folder")) {
                json(ex, file.mkdirs() ? 200 : 403, entry(file, false));
            } else if (op.equals("delete")) {
                JSONObject gone = entry(file, false).put("is_deleted", true);
                delete(file);
                json(ex, 200, gone);
            } else if (op.equals("move")) {
                to.getParentFile().mkdirs();
                Files.move(file.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
                json(ex, 200, entry(to, false));
            } else if (op.equals("copy")) {
                copy(file, to);
                json(ex, 200, entry(to, false));
            } else {
                json(ex, 404, new JSONObject().put("error", "Unknown operation"));
            }
        } else {
            json(ex, 404, new JSONObject().put("error", "Unknown call"));
        }
    }

    /** The file of a Dropbox path; File(String) drops doubled and trailing slashes ("/" is the root). */
    private File file(String path) {
        return new File(root.getPath() + "/" + path.replace("..", ""));
    }

    /** The file, or when one of its name exists "name (n).ext" with the first free n. */
    private static File free(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File free = file;
        for (int n = 1; free.exists(); n++) {
            free = new File(file.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        return free;
    }

    private String remotePath(File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        return path.isEmpty() ? "/" : path;
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private JSONObject entry(File file, boolean list) throws JSONException {
        JSONObject entry = new JSONObject().put("path", remotePath(file)).put("is_dir", file.isDirectory())
                .put("bytes", file.isDirectory() ? 0 : file.length()).put("modified", date(file.lastModified()))
                .put("rev", Long.toHexString(file.lastModified()));
        if (file.isFile()) {
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            entry.put("client_mtime", date(file.lastModified()))
                    .put("mime_type", mime == null ? "application/octet-stream" : mime);
        }
        if (list && file.isDirectory()) {
            JSONArray contents = new JSONArray();
            for (File child : file.listFiles()) {
                contents.put(entry(child, false));
            }
            entry.put("contents", contents);
        }
        return entry;
    }

    private void search(File folder, String query, JSONArray found) throws JSONException {
        for (File child : folder.listFiles() == null ? new File[0] : folder.listFiles()) {
            if (child.getName().toLowerCase(Locale.ROOT).contains(query)) {
                found.put(entry(child, false));
            }
            search(child, query, found);
        }
    }

    private static long size(File file) {
        long size = file.length();
        for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
            size += size(child);
        }
        return file.isDirectory() ? size - file.length() : size;
    }

    private static void delete(File file) {
        for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
            delete(child);
        }
        file.delete();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
