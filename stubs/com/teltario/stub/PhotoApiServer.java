// Stand-in for the photo cloud's JSON API (storage type 8), which can't be reached here: plain Java
// HTTPS on 127.0.0.1 (a key made for the run by the JDK's keytool; trustStore() holds it for a run
// to trust, as the clients trust the platform's store) over a folder. Files at the top
// of the folder are the user's media, each subfolder is an album holding its media; a media id or
// album id is the URL-safe Base64 of the file or folder name. It answers the calls the clients
// send (GET or form POST to /v1/service and /v2/service, "method" naming the call, the upload as
// multipart/form-data) for one bearer token; any other token gets stat "fail" with code 201.
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PhotoApiServer {
    static final String BOUNDARY = "__boundary_au_smart_cloud__";
    private final HttpsServer server;
    /** One key for every server of the run: clients may keep the trusted store they read first. */
    private static File store;
    private static final String password = UUID.randomUUID().toString();
    private final File root;
    private final String token;
    private final long maxBytes;

    public PhotoApiServer(File root, String token, long maxBytes) throws Exception {
        this.root = root;
        this.token = token;
        this.maxBytes = maxBytes;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    private static synchronized File keyStore() throws Exception {
        if (store == null) {
            File file = Files.createTempDirectory("photo-key").resolve("photo.p12").toFile();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "photo", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname",
                    "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore",
                    file.getPath(), "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + output);
            }
            file.deleteOnExit();
            file.getParentFile().deleteOnExit();
            store = file;
        }
        return store;
    }

    /** The host and port the clients put after "https://" (the setting aucloud.api.server). */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Makes this server's key the platform's trusted store (javax.net.ssl.trustStore), the one the
     * clients' trust managers consult; gives back the settings it replaced, for restore(). The
     * platform's default TLS factory (org.apache.http's SSLSocketFactory.getSocketFactory(), which
     * the photo cloud's listings and downloads use) is made once, at its first use, and keeps the
     * store it read then: it gets a factory on this store too, and restore() gives it back its own.
     */
    public Map<String, String> trustStore() throws Exception {
        Map<String, String> old = new HashMap<>();
        for (String[] p : new String[][] {{"javax.net.ssl.trustStore", store.getPath()},
                {"javax.net.ssl.trustStorePassword", password}, {"javax.net.ssl.trustStoreType", "PKCS12"}}) {
            old.put(p[0], System.getProperty(p[0]));
            System.setProperty(p[0], p[1]);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, trust.getTrustManagers(), null);
        platformSockets = defaultSockets().get(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory());
        defaultSockets().set(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), trusting.getSocketFactory());
        return old;
    }

    private static Object platformSockets;

    private static Field defaultSockets() throws NoSuchFieldException {
        Field sockets = org.apache.http.conn.ssl.SSLSocketFactory.class.getDeclaredField("socketfactory");
        sockets.setAccessible(true);
        return sockets;
    }

    public static void restore(Map<String, String> settings) throws Exception {
        defaultSockets().set(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), platformSockets);
        settings.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    public void stop() {
        server.stop(0);
    }

    public static String id(String name) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private static String name(String id) {
        try {
            return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private void handle(HttpExchange ex) throws IOException, JSONException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        byte[] upload = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            upload = multipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else if (body.length > 0) {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            json(ex, fail(201, "invalid token"));
            return;
        }
        String method = params.getOrDefault("method", "");
        JSONObject response = new JSONObject();
        switch (method) {
        case "auone.photoapi.album.getList": {
            List<JSONObject> albums = new ArrayList<>();
            File[] dirs = root.listFiles(File::isDirectory);
            for (File dir : sorted(dirs)) {
                List<File> media = new ArrayList<>(sorted(dir.listFiles(File::isFile)));
                albums.add(dates(new JSONObject().put("id", id(dir.getName())).put("title", dir.getName())
                        .put("album_media_id", media.isEmpty() ? "" : id(media.get(0).getName())), dir));
            }
            page(response, "album", albums, params);
            break;
        }
        case "auone.photoapi.album.getMedia": {
            File dir = new File(root, name(params.getOrDefault("album_id", "")));
            if (!dir.isDirectory() || dir.getName().isEmpty()) {
                json(ex, fail(1001, "no such album"));
                return;
            }
            page(response, "media", items(sorted(dir.listFiles(File::isFile)), ""), params);
            break;
        }
        case "auone.photoapi.people.getPhotos":
        case "auone.photoapi.people.getVideos": {
            String kind = method.endsWith("Photos") ? "image/" : "video/";
            page(response, kind.equals("image/") ? "photo" : "video", items(media().values(), kind), params);
            break;
        }
        case "auone.photoapi.people.getUploadStatus": {
            long used = 0;
            for (File f : media().values()) {
                used += f.length();
            }
            response.put("used_bytes", used).put("max_bytes", maxBytes);
            break;
        }
        case "auone.photoapi.media.getExif":
        case "auone.photoapi.media.getInfo": {
            File file = media().get(name(params.getOrDefault("media_id", "")));
            if (file == null) {
                json(ex, fail(1001, "no such media"));
                return;
            }
            JSONObject item = item(file);
            BufferedImage image = ImageIO.read(file);
            if (image != null) {
                item.put("base_exif_info", new JSONObject().put("mime_type", mime(file.getName()))
                        .put("width", String.valueOf(image.getWidth())).put("height", String.valueOf(image.getHeight()))
                        .put("media_orientation", orientation(Files.readAllBytes(file.toPath()))));
            }
            response.put("media_list_count", 1).put("media_list", new JSONArray().put(item));
            break;
        }
        case "auone.photoapi.media.download": {
            File file = media().get(name(params.getOrDefault("media_id", "")));
            if (file == null) {
                json(ex, fail(1001, "no such media"));
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String mime = mime(file.getName());
            String size = params.get("thumb_size");
            if (size != null) {
                data = thumbnail(file, "small".equals(size) ? 160 : "medium".equals(size) ? 640 : 1024);
                mime = "image/jpeg";
                if (data == null) {
                    json(ex, fail(1001, "no thumbnail"));
                    return;
                }
            }
            download(ex, new JSONObject().put("stat", "ok").put("response",
                    new JSONObject().put("media_list_count", 1).put("media_list", new JSONArray().put(item(file)))),
                    mime, data);
            return;
        }
        case "auone.photoapi.album.create": {
            String title = params.getOrDefault("album_name", "");
            File dir = new File(root, title);
            if (title.isEmpty() || title.contains("/") || !(dir.isDirectory() || dir.mkdir())) {
                json(ex, fail(102, "bad album name"));
                return;
            }
            response.put("album", dates(new JSONObject().put("id", id(title)).put("title", title), dir));
            break;
        }
        case "auone.photoapi.album.addMedia": {
            File file = media().get(name(params.getOrDefault("media_id", "")));
            File dir = new File(root, name(params.getOrDefault("album_id", "")));
            if (file == null || !dir.isDirectory() || dir.getName().isEmpty()) {
                json(ex, fail(1001, "no such media or album"));
                return;
            }
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            break;
        }
        case "auone.photoapi.media.upload": {
            String title = params.getOrDefault("media_title", "");
            if (upload == null || title.isEmpty() || title.contains("/")) {
                json(ex, fail(101, "media_data and media_title are required"));
                return;
            }
            File file = new File(root, title);
            Files.write(file.toPath(), upload);
            response.put("media_list_count", 1).put("media_list", new JSONArray().put(item(file)));
            break;
        }
        default:
            json(ex, fail(101, "unknown method " + method));
            return;
        }
        json(ex, new JSONObject().put("stat", "ok").put("response", response));
    }

    /** Every media by name: the top-level files first, then those that only albums hold. */
    private Map<String, File> media() {
        Map<String, File> media = new LinkedHashMap<>();
        for (File f : sorted(root.listFiles(File::isFile))) {
            media.put(f.getName(), f);
        }
        for (File dir : sorted(root.listFiles(File::isDirectory))) {
            for (File f : sorted(dir.listFiles(File::isFile))) {
                media.putIfAbsent(f.getName(), f);
            }
        }
        return media;
    }

    private static List<File> sorted(File[] files) {
        List<File> list = new ArrayList<>(files == null ? List.of() : List.of(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private List<JSONObject> items(Iterable<File> files, String kind) throws JSONException, IOException {
        List<JSONObject> items = new ArrayList<>();
        for (File f : files) {
            if (mime(f.getName()).startsWith(kind)) {
                items.add(item(f));
            }
        }
        return items;
    }

    private JSONObject item(File f) throws JSONException, IOException {
        return dates(new JSONObject().put("id", id(f.getName())).put("title", f.getName())
                .put("media_data_file_name", f.getName()), f);
    }

    private static JSONObject dates(JSONObject o, File f) throws JSONException, IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        BasicFileAttributes attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        return o.put("create_date", format.format(new Date(attrs.creationTime().toMillis())))
                .put("update_date", format.format(new Date(f.lastModified())));
    }

    /** One page (per_page items, 100 unless given) as "<kind>_list" with its count and has_next_page. */
    private static void page(JSONObject response, String kind, List<JSONObject> all, Map<String, String> params)
            throws JSONException {
        int perPage = Integer.parseInt(params.getOrDefault("per_page", "100"));
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        JSONArray list = new JSONArray();
        int from = Math.max(0, (page - 1) * perPage);
        for (int i = from; i < Math.min(all.size(), from + perPage); i++) {
            list.put(all.get(i));
        }
        response.put(kind + "_list_count", list.length()).put(kind + "_list", list)
                .put("has_next_page", from + perPage < all.size() ? 1 : 0);
    }

    static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
        case "jpg":
        case "jpeg":
            return "image/jpeg";
        case "png":
        case "gif":
            return "image/" + ext;
        case "mp4":
            return "video/mp4";
        case "3gp":
            return "video/3gpp";
        case "mov":
            return "video/quicktime";
        default:
            return "application/octet-stream";
        }
    }

    /** A JPEG no larger than max on either side, or null when the file is no image. */
    private static byte[] thumbnail(File file, int max) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return null;
        }
        double scale = Math.min(1.0, (double) max / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    /** The EXIF orientation (tag 0x0112 of IFD0) of a JPEG, "1" when it has none. */
    static String orientation(byte[] b) {
        if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) {
            return "1";
        }
        for (int p = 2; p + 10 < b.length && (b[p] & 0xff) == 0xff && (b[p + 1] & 0xff) != 0xda;
                p += 2 + number(b, p + 2, 2, false)) {
            if ((b[p + 1] & 0xff) == 0xe1 && new String(b, p + 4, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
                int tiff = p + 10;
                boolean le = b[tiff] == 'I';
                int ifd = tiff + number(b, tiff + 4, 4, le);
                for (int i = 0; i < number(b, ifd, 2, le); i++) {
                    if (number(b, ifd + 2 + 12 * i, 2, le) == 0x0112) {
                        return String.valueOf(number(b, ifd + 2 + 12 * i + 8, 2, le));
                    }
                }
            }
        }
        return "1";
    }

    private static int number(byte[] b, int at, int size, boolean littleEndian) {
        int n = 0;
        for (int i = 0; i < size; i++) {
            n = (n << 8) | (b[littleEndian ? at + size - 1 - i : at + i] & 0xff);
        }
        return n;
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
    }

    private static void json(HttpExchange ex, JSONObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
    }

    /**
     * multipart/mixed: the JSON status part, then the media part, then the closing delimiter. Each
     * part gives its length as "Content-Length:<n>".
     */
    private static void download(HttpExchange ex, JSONObject status, String mime, byte[] data) throws IOException {
        byte[] json = status.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + BOUNDARY + "\r\nContent-Type: application/json\r\nContent-Length:" + json.length
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(json);
        out.write(("\r\n--" + BOUNDARY + "\r\nContent-Type: " + mime + "\r\nContent-Transfer-Encoding: binary\r\n"
                + "Content-Length:" + data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        ex.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + BOUNDARY);
        ex.sendResponseHeaders(200, out.size());
        OutputStream body = ex.getResponseBody();
        out.writeTo(body);
    }

    private static Map<String, String> form(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** Puts the text fields of a multipart/form-data body into params and gives the file field's bytes. */
    private static byte[] multipart(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        byte[] file = null;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int head = at + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, head);
            int blank = text.indexOf("\r\n\r\n", head);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            String headers = text.substring(head, blank);
            int n = headers.indexOf("name=\"");
            String field = headers.substring(n + 6, headers.indexOf('"', n + 6));
            byte[] value = java.util.Arrays.copyOfRange(body, blank + 4, next);
            if (headers.contains("filename=")) {
                file = value;
            } else {
                params.put(field, new String(value, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
        return file;
    }
}
