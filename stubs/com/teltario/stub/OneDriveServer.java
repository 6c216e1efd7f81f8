/*
 * Serves a OneDrive-like REST API from a local folder, on a loopback port chosen at start. Every
 * request goes through handle, which checks the bearer token, takes the method from
 * X-HTTP-Method-Override when that header is present, and splits the path into an item id and a
 * rest such as files, content or picture. file maps an id back to a file: it decodes the URL-safe
 * Base64 path, checks that the canonical result lies under the root, and checks that the folder or
 * file prefix matches the item's kind. Every reply goes through json, error or send, which close
 * the exchange.
 */
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OneDrive (Live Connect v5.0) REST API: plain Java HTTP on a free port of
 * 127.0.0.1 over a folder, for the one token it is made with ("Authorization: Bearer &lt;token&gt;";
 * any other gets 401 request_token_missing). An item's id is "folder." or "file." and its path
 * under the folder; "me/skydrive" is the folder itself. It answers GET of an item, of a folder's
 * files (limit, offset), of a file's content (Range from an offset), of a photo's picture (type
 * thumbnail, album, normal or full, scaled), of me/skydrive/quota (the quota it is made with) and
 * me/skydrive/search (q in the name); POST of a new folder, PUT of a new name or of a file's
 * content into a folder, DELETE, and MOVE and COPY to a destination folder (X-HTTP-Method-Override
 * on a POST). Errors are {"error": {"code", "message"}}.
 */
public class OneDriveServer {
    private static final String[] PHOTOS = {".jpg", ".jpeg", ".png", ".gif", ".bmp"};
    private static final String[] AUDIO = {".mp3", ".m4a", ".wav", ".ogg", ".flac", ".amr", ".mid"};
    private static final String[] VIDEO = {".mp4", ".avi", ".mov", ".mkv", ".3gp", ".wmv", ".mpg", ".mpeg", ".flv"};
    private static final Map<String, Integer> SIZES = new HashMap<>();

    static {
        SIZES.put("thumbnail", 96);
        SIZES.put("album", 176);
        SIZES.put("normal", 800);
        SIZES.put("full", 2048);
    }

    private final HttpServer server;
    private final File root;
    private final String token;
    private final long quota;

    public OneDriveServer(File root, String token, long quota) throws IOException {
        this.root = root.getCanonicalFile();
        this.token = token;
        this.quota = quota;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, for the setting live.api.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The id the server gives the file or folder. */
    public String id(File file) {
        String path = "/" + root.toURI().relativize(file.toURI()).getPath();
        return (file.isDirectory() ? "folder." : "file.")
                + Base64.getUrlEncoder().withoutPadding().encodeToString(path.replaceAll("(.)/$", "$1").getBytes(StandardCharsets.UTF_8));
    }

    private static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private File file(String id) throws Failure {
        if (id.equals("me/skydrive")) {
            return root;
        }
        int dot = id.indexOf('.');
        File file;
        try {
            String path = new String(Base64.getUrlDecoder().decode(id.substring(dot + 1)), StandardCharsets.UTF_8);
            file = new File(root, path).getCanonicalFile();
        } catch (IllegalArgumentException | IOException e) {
            throw new Failure(400, "request_url_invalid", "The URL contains an invalid id: " + id);
        }
        if (dot < 0 || !file.getPath().startsWith(root.getPath())) {
            throw new Failure(400, "request_url_invalid", "The URL contains an invalid id: " + id);
        }
        if (!file.exists() || !id.startsWith(file.isDirectory() ? "folder." : "file.")) {
            throw new Failure(404, "resource_not_found", "The resource " + id + " doesn't exist.");
        }
        return file;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "request_token_missing", "The request doesn't include a valid access token.");
            }
            String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                    ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceFirst("^/v5\\.0/", "");
            Map<String, String> query = SignInServer.parse(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String id = path.startsWith("me/skydrive") ? "me/skydrive" : path.split("/")[0];
            String rest = path.substring(Math.min(path.length(), id.length() + 1));
            if (rest.equals("quota") && method.equals("GET")) {
                long used = WebDavServer.used(root);
                json(ex, 200, new JSONObject().put("quota", quota).put("available", Math.max(0, quota - used)));
                return;
            }
            if (rest.equals("search") && method.equals("GET")) {
                List<File> found = new ArrayList<>();
                search(root, query.getOrDefault("q", "").toLowerCase(Locale.ROOT), found);
                json(ex, 200, page(found, query));
                return;
            }
            File file = file(id);
            if (rest.equals("files") && method.equals("GET") && file.isDirectory()) {
                File[] children = file.listFiles();
                Arrays.sort(children);
                json(ex, 200, page(Arrays.asList(children), query));
            } else if (rest.equals("content") && method.equals("GET") && file.isFile()) {
                content(ex, file);
            } else if (rest.equals("picture") && method.equals("GET") && photo(file)) {
                picture(ex, file, SIZES.getOrDefault(query.get("type"), 96));
            } else if (rest.startsWith("files/") && method.equals("PUT") && file.isDirectory()) {
                // Only overwrite=ChooseNewName makes free pick a " (n)" name. Any other value,
                // including overwrite=true, gets 409 when the name is taken, where Live Connect
                // replaces the existing file on overwrite=true.
                File target = free(file, rest.substring(6), "ChooseNewName".equals(query.get("overwrite")));
                Files.write(target.toPath(), body);
                json(ex, 201, item(target));
            } else if (!rest.isEmpty()) {
                throw new Failure(400, "request_url_invalid", "The URL " + path + " isn't supported.");
            } else if (method.equals("GET")) {
                json(ex, 200, item(file));
            } else if (method.equals("POST") && file.isDirectory()) {
                File folder = free(file, new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("name"), false);
                if (!folder.mkdir()) {
                    throw new Failure(500, "server_internal_error", "The folder couldn't be made.");
                }
                json(ex, 201, item(folder));
            } else if (method.equals("PUT") && !file.equals(root)) {
                File renamed = free(file.getParentFile(), new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("name"), false);
                Files.move(file.toPath(), renamed.toPath());
                json(ex, 200, item(renamed));
            } else if (method.equals("DELETE") && !file.equals(root)) {
                WebDavServer.delete(file);
                json(ex, 204, null);
            } else if ((method.equals("MOVE") || (method.equals("COPY") && file.isFile())) && !file.equals(root)) {
                File folder = file(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("destination"));
                if (!folder.isDirectory() || folder.toPath().startsWith(file.toPath())) {
                    throw new Failure(400, "request_parameter_invalid", "The destination isn't a folder the item can go into.");
                }
                File target = free(folder, file.getName(), false);
                if (method.equals("MOVE")) {
                    Files.move(file.toPath(), target.toPath());
                } else {
                    Files.copy(file.toPath(), target.toPath());
                }
                json(ex, 201, item(target));
            } else {
                throw new Failure(405, "request_method_invalid", "The method " + method + " isn't supported for " + path + ".");
            }
        } catch (Failure f) {
            error(ex, f.status, f.code, f.getMessage());
        } catch (Exception e) {
            error(ex, 500, "server_internal_error", e.toString());
        }
    }

    /** The file name in the folder; a taken one gets " (n)" before its extension when rename is true. */
    private static File free(File folder, String name, boolean rename) throws Failure {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            throw new Failure(400, "request_parameter_invalid", "The name \"" + name + "\" isn't valid.");
        }
        if (name.startsWith(".") || name.startsWith(" ") || name.endsWith(".") || name.endsWith(" ")) {
            throw new Failure(400, "request_parameter_invalid", "A folder name must not start or end with a period or a space.");
        }
        File target = new File(folder, name);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int n = 1; rename && target.exists(); n++) {
            target = new File(folder, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        if (target.exists()) {
            throw new Failure(409, "resource_already_exists", "The item \"" + name + "\" already exists.");
        }
        return target;
    }

    private JSONObject page(List<File> files, Map<String, String> query) throws Exception {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "" + files.size()));
        JSONArray data = new JSONArray();
        for (int n = offset; n < Math.min(files.size(), offset + limit); n++) {
            data.put(item(files.get(n)));
        }
        return new JSONObject().put("data", data).put("paging", new JSONObject());
    }

    private void search(File folder, String q, List<File> found) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().toLowerCase(Locale.ROOT).contains(q)) {
                found.add(child);
            }
            if (child.isDirectory()) {
                search(child, q, found);
            }
        }
    }

    private static boolean is(File file, String[] extensions) {
        for (String extension : extensions) {
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static boolean photo(File file) {
        return file.isFile() && is(file, PHOTOS);
    }

    private JSONObject item(File file) throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        String id = id(file);
        JSONObject item = new JSONObject().put("id", id)
                .put("name", file.equals(root) ? "SkyDrive" : file.getName())
                .put("size", file.isFile() ? file.length() : WebDavServer.used(file))
                .put("created_time", time.format(new Date(attributes.creationTime().toMillis())))
                .put("updated_time", time.format(new Date(file.lastModified())));
        if (!file.equals(root)) {
            item.put("parent_id", id(file.getParentFile()));
        }
        String api = url() + "/v5.0/" + id;
        if (file.isDirectory()) {
            return item.put("type", "folder").put("count", file.list().length).put("upload_location", api + "/files/");
        }
        item.put("source", api + "/content").put("upload_location", api + "/content/");
        if (photo(file)) {
            BufferedImage image = ImageIO.read(file);
            JSONArray images = new JSONArray();
            for (String type : new String[] {"normal", "album", "thumbnail", "full"}) {
                images.put(new JSONObject().put("type", type).put("source", api + "/picture?type=" + type));
            }
            item.put("type", "photo").put("images", images).put("picture", api + "/picture?type=thumbnail");
            if (image != null) {
                item.put("width", image.getWidth()).put("height", image.getHeight());
            }
            return item;
        }
        return item.put("type", is(file, AUDIO) ? "audio" : is(file, VIDEO) ? "video" : "file");
    }

    private static void content(HttpExchange ex, File file) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the open-ended form bytes=N- is honoured here, so a request such as bytes=0-99 is
        // treated as having no Range and gets the whole file with 200. The 206 reply also carries
        // no Content-Range header, which the HTTP range standard requires a server to send with
        // 206.
        long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.replaceAll("\\D", "")) : 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, in.length() - from)];
            in.seek(from);
            in.readFully(bytes);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            send(ex, from > 0 ? 206 : 200, bytes);
        }
    }

    /** The photo scaled down to fit a square of the size, as PNG. */
    private static void picture(HttpExchange ex, File file, int size) throws IOException {
        BufferedImage image = ImageIO.read(file);
        double scale = Math.min(1, (double) size / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        send(ex, 200, out.toByteArray());
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, ("{\"error\":{\"code\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
