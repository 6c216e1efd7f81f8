/*
 * On an existing resource, PROPPATCH falls through to 405 here, though WebDAV defines it for every
 * resource, so no property can be set.
 */
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Yandex Disk WebDAV server: plain Java HTTP on a free port of 127.0.0.1 over a
 * folder. It answers PROPFIND (Depth 0 or 1, pages by the query's offset and amount, the folder
 * first, quota bytes on the asked resource), GET (with a Range; "?preview&size=WxH" a picture's
 * preview, scaled to fit that size), PUT, MKCOL, DELETE, MOVE and COPY for the one
 * token it is made with ("Authorization: OAuth &lt;token&gt;"), and 401 for any other.
 */
public class WebDavServer {
    private final HttpServer server;
    private final File root;
    private final String token;

    public WebDavServer(File root, String token) throws IOException {
        this.root = root;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, for the setting yandex.webdav.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private File file(String rawPath) throws IOException {
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath())) {
            throw new IOException("outside the root: " + path);
        }
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("OAuth " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, null);
                return;
            }
            URI uri = exchange.getRequestURI();
            File file = file(uri.getRawPath());
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!method.equals("PUT") && !method.equals("MKCOL") && !file.exists()) {
                answer(exchange, 404, null);
            } else if (method.equals("PROPFIND")) {
                // A missing Depth header lists like Depth 0 here, whereas WebDAV takes it as
                // infinity. The request body is read but not used, so the same fixed properties
                // come back whatever the PROPFIND asks for.
                answer(exchange, 207, propfind(file, uri, exchange.getRequestHeaders().getFirst("Depth")));
            } else if (method.equals("GET") && uri.getQuery() != null && uri.getQuery().startsWith("preview")) {
                answer(exchange, 200, preview(file, uri.getQuery().replaceAll("^.*size=", "").split("x")));
            } else if (method.equals("GET")) {
                String range = exchange.getRequestHeaders().getFirst("Range");
                byte[] content = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                if (content != null && range != null) {
                    // Only the range's first byte is used: the rest of the file goes back with 206
                    // and no Content-Range header. HTTP instead sends just the asked bytes and
                    // names them in Content-Range. A start past the end gives an empty 206 rather
                    // than 416.
                    int from = (int) Math.min(content.length, Long.parseLong(range.replaceAll("^bytes=(\\d+)-.*$", "$1")));
                    answer(exchange, 206, Arrays.copyOfRange(content, from, content.length));
                } else {
                    answer(exchange, file.isFile() ? 200 : 403, content);
                }
            } else if (!file.getParentFile().isDirectory()) {
                answer(exchange, 409, null);
            } else if (method.equals("MKCOL")) {
                answer(exchange, file.exists() ? 405 : file.mkdir() ? 201 : 507, null);
            } else if (method.equals("PUT")) {
                Files.write(file.toPath(), body);
                answer(exchange, 201, null);
            } else if (method.equals("DELETE")) {
                delete(file);
                answer(exchange, 204, null);
            } else if (method.equals("MOVE") || method.equals("COPY")) {
                File target = file(URI.create(exchange.getRequestHeaders().getFirst("Destination")).getRawPath());
                if (!target.getParentFile().isDirectory()) {
                    answer(exchange, 409, null);
                } else if (target.exists()) {
                    answer(exchange, 412, null);
                } else {
                    if (method.equals("MOVE")) {
                        Files.move(file.toPath(), target.toPath());
                    } else {
                        copy(file, target);
                    }
                    answer(exchange, 201, null);
                }
            } else {
                answer(exchange, 405, null);
            }
        } catch (IOException e) {
            answer(exchange, 500, null);
        }
    }

    /** The picture scaled to fit width x height, its sides in proportion, as PNG. */
    private static byte[] preview(File file, String[] size) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("no picture: " + file);
        }
        double scale = Math.min(Double.parseDouble(size[0]) / image.getWidth(), Double.parseDouble(size[1]) / image.getHeight());
        int width = (int) Math.max(1, Math.round(image.getWidth() * scale));
        int height = (int) Math.max(1, Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        small.createGraphics().drawImage(image, 0, 0, width, height, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(small, "png", png);
        return png.toByteArray();
    }

    private byte[] propfind(File file, URI uri, String depth) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
        response(xml, file, true);
        File[] children = file.isDirectory() && "1".equals(depth) ? file.listFiles() : new File[0];
        Arrays.sort(children);
        int offset = 0;
        int amount = children.length;
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                String[] parts = pair.split("=");
                if (parts[0].equals("offset")) {
                    offset = Integer.parseInt(parts[1]);
                } else if (parts[0].equals("amount")) {
                    amount = Integer.parseInt(parts[1]);
                }
            }
        }
        for (int n = offset; n < Math.min(children.length, offset + amount); n++) {
            response(xml, children[n], false);
        }
        return xml.append("</d:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private void response(StringBuilder xml, File file, boolean asked) {
        String path = root.toURI().relativize(file.toURI()).getRawPath();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        xml.append("<d:response><d:href>/").append(path).append("</d:href><d:propstat><d:prop>")
                .append("<d:displayname>").append(escape(file.equals(root) ? "disk" : file.getName())).append("</d:displayname>")
                .append("<d:getlastmodified>").append(format.format(new Date(file.lastModified()))).append("</d:getlastmodified>")
                .append("<d:getetag>").append(Long.toHexString(file.lastModified() ^ file.length())).append("</d:getetag>");
        if (file.isDirectory()) {
            xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
        } else {
            xml.append("<d:resourcetype/><d:getcontentlength>").append(file.length()).append("</d:getcontentlength>");
        }
        if (asked) {
            xml.append("<d:quota-used-bytes>").append(used(root)).append("</d:quota-used-bytes>")
                    .append("<d:quota-available-bytes>").append(root.getUsableSpace()).append("</d:quota-available-bytes>");
        }
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Bytes under a file or folder; OneDriveServer counts its usage with it too. */
    static long used(File file) {
        long sum = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        for (int n = 0; children != null && n < children.length; n++) {
            sum += used(children[n]);
        }
        return sum;
    }

    static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        for (int n = 0; children != null && n < children.length; n++) {
            delete(children[n]);
        }
        Files.delete(file.toPath());
    }

    private static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        File[] children = from.listFiles();
        for (int n = 0; children != null && n < children.length; n++) {
            copy(children[n], new File(to, children[n].getName()));
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
