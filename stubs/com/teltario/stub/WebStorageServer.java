// Stand-in for the vendor's web storage (type 5), which can't be reached here: plain Java HTTP on
// 127.0.0.1 over a folder, on top of AccountServer's portal and gateway (whose tokens it accepts).
// Each user's storage is the folder <root>/<user>; entries are known by ids the server hands out.
// It answers the XML calls of the web-storage client: top folder, folder list, entry info, create,
// rename, remove, move and copy, account info, search, resized photos, downloads (with ranges) and
// uploads in three steps. A wrong token gets status 2 (401 for relay addresses). A run points the
// setting account.server at url().
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class WebStorageServer extends AccountServer {
    // statuses: 0 success, 2 token refused, 3 upload content not as announced, 214 name taken, 218 no such entry
    private final File root;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, File> entries = new ConcurrentHashMap<>();
    private final Map<String, String[]> uploads = new ConcurrentHashMap<>();
    private long nextId = 1000;
    /** Each account's capacity and largest file, in megabytes. */
    public long capacityMb = 5 * 1024;
    public long maxFileSizeMb = 1024;

    public WebStorageServer(File root) throws IOException {
        this.root = root;
    }

    /** The folder that holds a user's storage. */
    public File folderOf(String user) {
        File folder = new File(root, user);
        folder.mkdirs();
        return folder;
    }

    @Override
    String newToken(String user) {
        String token = super.newToken(user);
        users.put(token, user);
        return token;
    }

    /** The id of a file or folder, handed out on first sight. */
    public synchronized String idOf(File file) {
        for (Map.Entry<String, File> e : entries.entrySet()) {
            if (e.getValue().equals(file)) {
                return e.getKey();
            }
        }
        String id = String.valueOf(nextId++);
        entries.put(id, file);
        return id;
    }

    /** Points the ids under a moved or renamed entry at its new place. */
    private synchronized void moved(File from, File to) {
        String prefix = from.getPath() + File.separator;
        for (Map.Entry<String, File> e : entries.entrySet()) {
            String path = e.getValue().getPath();
            if (e.getValue().equals(from)) {
                e.setValue(to);
            } else if (path.startsWith(prefix)) {
                e.setValue(new File(to, path.substring(prefix.length())));
            }
        }
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/aae/") || path.startsWith("/ws/") || path.equals("/member/requestservicegateway/")
                || path.equals("/member/acquiretoken/")) {
            super.handle(ex);
            return;
        }
        try {
            if (path.startsWith("/webrelay/getresizedphoto/") || path.startsWith("/webrelay/directdownload/")
                    || path.equals("/webrelay/resumebinaryupload/")) {
                relay(ex, path);
            } else {
                String body = SignInServer.read(ex.getRequestBody());
                String user = path.equals("/fulltext/sqlquery/") ? tag(body, "userid") : users.get(String.valueOf(tag(body, "token")));
                String name = path.replaceAll("^/|/$", "").replace('/', '_');
                String answer = user == null || !passwords.containsKey(user) ? "<status>2</status>" : answer(path, body, user);
                reply(ex, "<" + name + ">" + answer + "</" + name + ">");
            }
        } catch (RuntimeException e) {
            SignInServer.send(ex, 500, "text/plain", e.toString());
        }
    }

    private File entry(String id) {
        File file = id == null ? null : entries.get(id);
        return file != null && file.exists() ? file : null;
    }

    private static String status(int status) {
        return "<status>" + status + "</status>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static long seconds(File file) {
        return file.lastModified() / 1000;
    }

    private String answer(String path, String body, String user) throws IOException {
        File home = folderOf(user);
        File target = entry(tag(body, "id"));
        File parent = entry(tag(body, "parent"));
        switch (path) {
        case "/folder/getmysyncfolder/":
            return status(0) + "<id>" + idOf(home) + "</id>";
        case "/folder/browse/":
            return browse(entry(tag(body, "folderid")), Integer.parseInt(tag(body, "startidx")),
                    Integer.parseInt(tag(body, "pagesize")));
        case "/fsentry/getentryinfo/": {
            File file = entry(tag(body, "entryid"));
            if (file == null) return status(218);
            return status(0) + "<isfolder>" + (file.isDirectory() ? 1 : 0) + "</isfolder><display>"
                    + Base64.getEncoder().encodeToString(file.getName().getBytes(StandardCharsets.UTF_8)) + "</display><parent>"
                    + idOf(file.getParentFile()) + "</parent><filesize>" + (file.isDirectory() ? 0 : file.length())
                    + "</filesize><attribute><creationtime>" + seconds(file) + "</creationtime><lastaccesstime>" + seconds(file)
                    + "</lastaccesstime><lastwritetime>" + seconds(file) + "</lastwritetime></attribute>";
        }
        case "/folder/create/": {
            if (parent == null) return status(218);
            File folder = new File(parent, decode(tag(body, "display")));
            if (folder.exists()) return status(214);
            folder.mkdir();
            return status(0) + "<id>" + idOf(folder) + "</id>";
        }
        case "/folder/rename/":
        case "/file/rename/":
        case "/folder/move/":
        case "/file/move/": {
            if (target == null || target.isDirectory() != path.startsWith("/folder/")) return status(218);
            File to = path.endsWith("/rename/") ? new File(target.getParentFile(), decode(tag(body, "display")))
                    : parent == null ? null : new File(parent, target.getName());
            if (to == null) return status(218);
            if (to.exists()) return status(214);
            Files.move(target.toPath(), to.toPath());
            moved(target, to);
            return status(0);
        }
        case "/file/copy/": {
            if (target == null || !target.isFile() || parent == null) return status(218);
            File to = new File(parent, target.getName());
            if (to.exists()) return status(214);
            Files.copy(target.toPath(), to.toPath());
            return status(0) + "<id>" + idOf(to) + "</id>";
        }
        case "/folder/remove/":
        case "/file/remove/":
            if (target == null || target.isDirectory() != path.startsWith("/folder/")) return status(218);
            delete(target);
            return status(0);
        case "/member/getinfo/": {
            long used = (size(home) + (1 << 20) - 1) >> 20;
            return status(0) + "<capacity>" + capacityMb + "</capacity><usedcapacity>" + used + "</usedcapacity><freecapacity>"
                    + (capacityMb - used) + "</freecapacity><package><maxfilesize>" + maxFileSizeMb + "</maxfilesize></package>";
        }
        case "/fulltext/sqlquery/":
            return search(home, body);
        case "/webrelay/initbinaryupload/": {
            if (parent == null) return status(218);
            String transaction = tag(body, "transid");
            if (transaction == null || !uploads.containsKey(transaction)) {
                transaction = UUID.randomUUID().toString();
                File part = File.createTempFile("upload", ".part", root);
                uploads.put(transaction, new String[] {parent.getPath(), decode(tag(body, "name")), tag(body, "size"),
                        tag(body, "checksum"), part.getPath()});
            }
            return status(0) + "<transid>" + transaction + "</transid><offset>" + new File(uploads.get(transaction)[4]).length()
                    + "</offset>";
        }
        case "/webrelay/finishbinaryupload/": {
            String[] upload = uploads.remove(String.valueOf(tag(body, "transid")));
            if (upload == null) return status(218);
            File part = new File(upload[4]);
            if (part.length() != Long.parseLong(upload[2]) || !upload[3].equalsIgnoreCase(sha512(part))) {
                part.delete();
                return status(3);
            }
            File file = new File(upload[0], upload[1]);
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return status(0) + "<fileid>" + idOf(file) + "</fileid>";
        }
        default:
            return status(218);
        }
    }

    private String browse(File folder, int start, int pageSize) {
        if (folder == null || !folder.isDirectory()) return status(218);
        File[] children = folder.listFiles();
        Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        int end = pageSize <= 0 ? children.length : Math.min(children.length, start + pageSize);
        StringBuilder xml = new StringBuilder(status(0) + "<folderid>" + idOf(folder) + "</folderid><display>"
                + esc(folder.getName()) + "</display><parent>" + idOf(folder.getParentFile()) + "</parent><parentname>"
                + esc(folder.getParentFile().getName()) + "</parentname><totalcount>" + children.length + "</totalcount>");
        for (int i = Math.min(start, end); i < end; i++) {
            File child = children[i];
            String kind = child.isDirectory() ? "folder" : "file";
            xml.append("<").append(kind).append("><id>").append(idOf(child)).append("</id><display>").append(esc(child.getName()))
                    .append("</display><createdtime>").append(seconds(child)).append("</createdtime>");
            if (child.isFile()) xml.append("<size>").append(child.length()).append("</size>");
            xml.append("</").append(kind).append(">");
        }
        return xml.toString();
    }

    private static final Map<String, List<String>> MARKS = Map.of(
            "image", Arrays.asList("jpg", "jpeg", "png", "gif", "bmp"),
            "audio", Arrays.asList("mp3", "wav", "ogg", "m4a", "flac", "aac"),
            "video", Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "webm"));

    /** The entries under the ancestor (else the whole storage) whose names hold the keyword and whose kind is the mark. */
    private String search(File home, String body) {
        String keyword = tag(body, "keyword");
        String mark = tag(body, "markid");
        File under = tag(body, "ancestorid") == null ? home : entry(tag(body, "ancestorid"));
        if (under == null) return status(218);
        List<File> hits = new ArrayList<>();
        collect(under, hits);
        hits.removeIf(f -> keyword != null && !f.getName().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))
                || mark != null && (f.isDirectory() || !MARKS.getOrDefault(mark, List.of()).contains(
                        f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))));
        int offset = Integer.parseInt(tag(body, "offset"));
        int end = Math.min(hits.size(), offset + Integer.parseInt(tag(body, "limit")));
        StringBuilder xml = new StringBuilder(status(0) + "<total>" + hits.size() + "</total>");
        for (int i = Math.min(offset, end); i < end; i++) {
            File f = hits.get(i);
            xml.append("<entry><id>").append(idOf(f)).append("</id><parent>").append(idOf(f.getParentFile()))
                    .append("</parent><rawentryname>").append(esc(f.getName())).append("</rawentryname><kind>")
                    .append(f.isDirectory() ? 1 : 0).append("</kind><time>").append(seconds(f))
                    .append("</time><ispublic>0</ispublic><isorigdeleted>0</isorigdeleted><marks></marks><size>")
                    .append(f.isDirectory() ? 0 : f.length()).append("</size><attribute><lastwritetime>").append(seconds(f))
                    .append("</lastwritetime></attribute></entry>");
        }
        return xml.toString();
    }

    private static void collect(File folder, List<File> into) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            into.add(child);
            if (child.isDirectory()) collect(child, into);
        }
    }

    private static long size(File file) {
        long size = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) size += size(children[i]);
        return size;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }

    private static String sha512(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The relay addresses: a photo made smaller, a file's bytes (from a range's start) and an upload's bytes. */
    private void relay(HttpExchange ex, String path) throws IOException {
        Map<String, String> query = new ConcurrentHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String[] parts = path.split("/");
        String token = path.endsWith("/resumebinaryupload/") ? query.get("tk") : parts[3];
        if (token == null || !users.containsKey(token)) {
            SignInServer.send(ex, 401, "text/plain", "token refused");
            return;
        }
        if (path.endsWith("/resumebinaryupload/")) {
            String[] upload = uploads.get(String.valueOf(query.get("tx")));
            if (upload == null) {
                SignInServer.send(ex, 404, "text/plain", "no such upload");
                return;
            }
            try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(upload[4], true)) {
                in.transferTo(out);
            }
            reply(ex, "<resumebinaryupload>" + status(0) + "</resumebinaryupload>");
        } else if (path.startsWith("/webrelay/directdownload/")) {
            File file = entry(query.get("fi"));
            if (file == null || !file.isFile()) {
                SignInServer.send(ex, 404, "text/plain", "no such file");
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only the range's start is read, so "bytes=100-199" sends everything from byte 100 to
            // the end and names that span in Content-Range, whereas an HTTP range request gets
            // just the asked bytes.
            long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] bytes = new byte[(int) Math.max(0, file.length() - from)];
                in.seek(from);
                in.readFully(bytes);
                if (range != null) {
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
                }
                send(ex, range == null ? 200 : 206, bytes);
            }
        } else {
            String params = decode(path.substring(path.indexOf(token) + token.length() + 1).replace(".jpg", ""));
            File file = entry(params.replaceAll(".*pfd=([^,]*).*", "$1"));
            BufferedImage image = file == null ? null : ImageIO.read(file);
            if (image == null) {
                SignInServer.send(ex, 404, "text/plain", "no photo");
                return;
            }
            int side = 32 * Integer.parseInt(params.replaceAll(".*st=(\\d+).*", "$1"));
            BufferedImage small = new BufferedImage(side, side * image.getHeight() / image.getWidth() + 1, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", jpeg);
            send(ex, 200, jpeg.toByteArray());
        }
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void reply(HttpExchange ex, String xml) throws IOException {
        SignInServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
    }
}
