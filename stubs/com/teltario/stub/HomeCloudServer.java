// Stand-in for a home cloud device and its account services, which can't be reached here: plain
// Java HTTP on 127.0.0.1 over a folder (the device's storage), answering the XML calls the home
// cloud client makes: the account's attachable areas, device profiles, wake-up and profile update
// (/aae/*), the device gateway's token (/sg/member/obtaintoken/), entry info
// (/fsentry/getentryinfo/), the top folder, folder pages, new folders, renames and removals
// (/folder/getmysyncfolder/, /folder/browse/, /folder/create/, /file|folder/rename|remove/),
// server-side copy and move (/file/copy/, /file/move/, /folder/move/),
// the name search (/fulltext/sqlquery/) and the web relay's download and thumbnails
// (/webrelay/directdownload/, /webrelay/getresizedphoto/, /webrelay/getvideosnapshot/) and uploads
// (/webrelay/initbinaryupload/, resumebinaryupload/, finishbinaryupload/). Its LAN
// discovery listens for the client's broadcast on UDP 127.0.0.1:8585 and answers from 127.0.0.1.
// It stands on AccountServer: the users that sign in there (/aae/login) attach with the cus ids
// and device tickets it gave them. A run points the settings homecloud.server and account.server
// at url() and homecloud.lan.broadcast at 127.0.0.1.
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeCloudServer extends AccountServer {
    // status codes: 0 success, 2 authentication failed, 214 entry not found, 218 parent not found
    private final File root;
    private final String cusId;
    private final String deviceId;
    private final String deviceName;
    private final String accessCode;
    private volatile int deviceStatus = 2;
    private final Map<String, File> entries = new ConcurrentHashMap<>();
    private final Map<File, String> ids = new ConcurrentHashMap<>();
    private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> uploads = new ConcurrentHashMap<>();
    /** The cus id of each device ticket given out. */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final DatagramSocket lan;

    /**
     * One device, whose storage is root, that the users signed in here and the one given (cus id
     * and device ticket, as the account's sign-in hands them out) may attach to; the device's own
     * gateway takes accessCode.
     */
    public HomeCloudServer(File root, String cusId, String deviceTicket, String deviceId, String deviceName,
                           String accessCode) throws IOException {
        this.root = root;
        this.cusId = cusId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.accessCode = accessCode;
        tickets.put(deviceTicket, cusId);
        idOf(root);
        lan = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8585));
        Thread t = new Thread(this::answerDiscovery, "homecloud-lan");
        t.setDaemon(true);
        t.start();
    }

    @Override
    String newTicket(String cusId) {
        String ticket = super.newTicket(cusId);
        tickets.put(ticket, cusId);
        return ticket;
    }

    /** 2 online, 4 sleeping, 0 offline; a wake-up brings a sleeping device online. */
    public void setDeviceStatus(int status) {
        deviceStatus = status;
    }

    public String idOf(File f) {
        return ids.computeIfAbsent(f, k -> {
            String id = String.valueOf(entries.size() + 1);
            entries.put(id, k);
            return id;
        });
    }

    @Override
    public void stop() {
        lan.close();
        super.stop();
    }

    private void answerDiscovery() {
        byte[] buf = new byte[1024];
        while (!lan.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                lan.receive(p);
                String ask = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                boolean mine = ask.startsWith("ASUSCloud") && ask.endsWith(deviceId) && deviceStatus == 2;
                byte[] answer = (mine ? "HomeBox " + deviceId + " Error Code:0 message:ok"
                        : "HomeBox Error Code:9 message:offline").getBytes(StandardCharsets.UTF_8);
                lan.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), p.getPort()));
            } catch (IOException e) {
                return;
            }
        }
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void xml(HttpExchange ex, String root, String inner) throws IOException {
        send(ex, 200, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + ">" + inner + "</" + root + ">")
                .getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    private static String status(int s) {
        return "<status>" + s + "</status>";
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/aae/getservicearea") || path.equals("/aae/login") || path.startsWith("/ws/")
                || path.startsWith("/member/")) {
            super.handle(ex);
            return;
        }
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String body = new String(raw, StandardCharsets.UTF_8);
        boolean account = String.valueOf(tag(body, "cusid")).equals(tickets.get(String.valueOf(tag(body, "deviceticket"))));
        if (path.startsWith("/aae/")) {
            String name = path.substring(5);
            if (!account) {
                xml(ex, name, status(2));
            } else if (name.equals("listattachablearea")) {
                xml(ex, name, status(0) + "<area><ownerid>" + cusId + "</ownerid><servicearea>127.0.0.1"
                        + "</servicearea><guid>" + deviceId + "</guid><deviceid>" + deviceId + "</deviceid><accesscode>"
                        + accessCode + "</accesscode><deviceip>127.0.0.1</deviceip></area>");
            } else if (name.equals("listprofile")) {
                String wanted = tag(body, "todeviceid");
                xml(ex, name, status(0) + (wanted == null || wanted.isEmpty() || wanted.equals(deviceId)
                        ? "<profile><deviceid>" + deviceId + "</deviceid><devicestatus>" + deviceStatus
                        + "</devicestatus><devicename>" + esc(deviceName) + "</devicename></profile>" : ""));
            } else if (name.equals("wakeupdevice")) {
                boolean known = deviceId.equals(tag(body, "todeviceid"));
                if (known) {
                    deviceStatus = 2;
                }
                xml(ex, name, status(known ? 0 : 214));
            } else {
                xml(ex, name, status(0));
            }
        } else if (path.equals("/sg/member/obtaintoken/")) {
            if (!accessCode.equals(tag(body, "accesscode"))) {
                xml(ex, "obtaintoken", status(2));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, true);
            xml(ex, "obtaintoken", status(0) + "<teamadmin>" + cusId + "</teamadmin><token>" + token
                    + "</token><diskfreespace>" + (root.getUsableSpace() >> 20) + "</diskfreespace><inforelay>127.0.0.1</inforelay><webrelay>127.0.0.1</webrelay><searchserver>127.0.0.1</searchserver><expire>" + java.time.Instant.now().plusSeconds(86400) + "</expire>");
        } else if (path.endsWith("binaryupload/")) {
            upload(ex, path, body, raw);
        } else if (path.startsWith("/webrelay/")) {
            relay(ex, path);
        } else {
            String root = path.replaceAll("^/(\\w+)/(\\w+)/.*$", "$2");
            // the search names its token in the path, the other calls in the body
            String token = path.startsWith("/fulltext/sqlquery/") ? path.substring(19) : tag(body, "token");
            if (token == null || !tokens.containsKey(token)) {
                xml(ex, root, status(2));
            } else if (path.equals("/fsentry/getentryinfo/")) {
                entryInfo(ex, tag(body, "entryid"));
            } else if (path.startsWith("/fulltext/sqlquery/")) {
                search(ex, body);
            } else if (path.endsWith("/copy/") || path.endsWith("/move/")) {
                copyOrMove(ex, path, body);
            } else {
                xml(ex, root, folders(path, body));
            }
        }
    }

    private static String mime(File f) {
        String n = f.getName().toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }

    private String entryXml(File f) {
        long t = f.lastModified() / 1000;
        String parent = f.equals(root) ? "0" : idOf(f.getParentFile());
        return "<isfolder>" + (f.isDirectory() ? 1 : 0) + "</isfolder><display>"
                + Base64.getEncoder().encodeToString(f.getName().getBytes(StandardCharsets.UTF_8)) + "</display><parent>"
                + parent + "</parent><filesize>" + (f.isDirectory() ? 0 : f.length()) + "</filesize><mimetype>"
                + mime(f) + "</mimetype><creationtime>" + t + "</creationtime><lastwritetime>" + t + "</lastwritetime>";
    }

    private void entryInfo(HttpExchange ex, String id) throws IOException {
        File f = id == null ? null : entries.get(id);
        xml(ex, "getentryinfo", f == null || !f.exists() ? status(214) : status(0) + entryXml(f));
    }

    private void search(HttpExchange ex, String body) throws IOException {
        File under = entries.getOrDefault(tag(body, "ancestorid"), root);
        String keyword = tag(body, "keyword").toLowerCase();
        String exts = tag(body, "ext");
        List<File> hits = new ArrayList<>();
        collect(under, keyword, exts == null ? "" : exts.toLowerCase(), hits);
        int offset = Integer.parseInt(tag(body, "offset"));
        int size = Integer.parseInt(tag(body, "pagesize"));
        StringBuilder sb = new StringBuilder(status(0));
        for (File f : hits.subList(Math.min(offset, hits.size()), Math.min(offset + size, hits.size()))) {
            String rel = root.toPath().relativize(f.getParentFile().toPath()).toString();
            sb.append("<entry><id>").append(idOf(f)).append("</id><display>").append(esc(f.getName()))
                    .append("</display><isfolder>").append(f.isDirectory() ? 1 : 0).append("</isfolder><size>")
                    .append(f.length()).append("</size><lastmodified>").append(f.lastModified() / 1000)
                    .append("</lastmodified><parent>/").append(esc(rel)).append("</parent></entry>");
        }
        xml(ex, "sqlquery", sb.toString());
    }

    private static void collect(File dir, String keyword, String exts, List<File> hits) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            String n = c.getName().toLowerCase();
            String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
            if (n.contains(keyword) && (exts.isEmpty() || (!c.isDirectory() && List.of(exts.split(",")).contains(ext)))) {
                hits.add(c);
            }
            if (c.isDirectory()) {
                collect(c, keyword, exts, hits);
            }
        }
    }

    /**
     * A folder page's time of an entry, as the client reads it for files and folders alike:
     * "yyyy-MM-dd HH:mm:ss" in the local time zone (entry info and the search send seconds, which
     * their readers take).
     */
    private static String pageTime(File f) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
    }

    /** The top folder, a folder's page, and new, renamed and removed entries, as the web-storage calls answer them. */
    private String folders(String path, String body) throws IOException {
        File target = entries.get(String.valueOf(tag(body, "id")));
        switch (path) {
        case "/folder/getmysyncfolder/":
            return status(0) + "<id>" + idOf(root) + "</id>";
        case "/folder/browse/": {
            File folder = entries.get(String.valueOf(tag(body, "folderid")));
            File[] children = folder == null ? null : folder.listFiles();
            if (children == null) return status(218);
            java.util.Arrays.sort(children, (x, y) -> x.isDirectory() != y.isDirectory() ? (x.isDirectory() ? -1 : 1)
                    : x.getName().compareToIgnoreCase(y.getName()));
            int size = Integer.parseInt(tag(body, "pagesize"));
            int page = Integer.parseInt(tag(body, "page"));
            int from = page > 0 && size > 0 ? (page - 1) * size : Integer.parseInt(tag(body, "startidx"));
            int to = size <= 0 ? children.length : Math.min(children.length, from + size);
            StringBuilder sb = new StringBuilder(status(0) + "<folderid>" + idOf(folder) + "</folderid><display>"
                    + esc(folder.getName()) + "</display><parent>" + (folder.equals(root) ? "0" : idOf(folder.getParentFile()))
                    + "</parent><parentname>" + esc(folder.getParentFile().getName()) + "</parentname><totalcount>"
                    + children.length + "</totalcount>");
            for (int i = Math.min(from, to); i < to; i++) {
                File c = children[i];
                String kind = c.isDirectory() ? "folder" : "file";
                sb.append("<").append(kind).append("><id>").append(idOf(c)).append("</id><display>").append(esc(c.getName()))
                        .append("</display><createdtime>").append(pageTime(c)).append("</createdtime>")
                        .append(c.isFile() ? "<size>" + c.length() + "</size>" : "").append("</").append(kind).append(">");
            }
            return sb.toString();
        }
        case "/folder/create/": {
            File parent = entries.get(String.valueOf(tag(body, "parent")));
            if (parent == null || !parent.isDirectory()) return status(218);
            File created = new File(parent, decode(tag(body, "display")));
            if (created.exists()) return status(214);
            created.mkdir();
            return status(0) + "<id>" + idOf(created) + "</id>";
        }
        case "/folder/rename/":
        case "/file/rename/": {
            if (target == null || target.isDirectory() != path.startsWith("/folder/")) return status(218);
            File to = new File(target.getParentFile(), decode(tag(body, "display")));
            if (to.exists()) return status(214);
            Files.move(target.toPath(), to.toPath());
            entries.put(tag(body, "id"), to);
            ids.remove(target);
            ids.put(to, tag(body, "id"));
            return status(0);
        }
        case "/folder/remove/":
        case "/file/remove/":
            if (target == null || target.isDirectory() != path.startsWith("/folder/")) return status(218);
            delete(target);
            return status(0);
        default:
            return status(218);
        }
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        f.delete();
    }

    private void copyOrMove(HttpExchange ex, String path, String body) throws IOException {
        boolean move = path.endsWith("/move/");
        String rootTag = move ? "move" : "copy";
        File target = entries.get(tag(body, "parent"));
        if (target == null || !target.isDirectory()) {
            xml(ex, rootTag, status(218));
            return;
        }
        List<String> sources = new ArrayList<>();
        if (move) {
            sources.add(tag(body, "id"));
        } else {
            Matcher m = Pattern.compile("<fileid>(.*?)</fileid>").matcher(body);
            while (m.find()) {
                sources.add(m.group(1).trim());
            }
        }
        for (String id : sources) {
            File src = entries.get(id);
            if (src == null || !src.exists()) {
                xml(ex, rootTag, status(214));
                return;
            }
            File dst = new File(target, src.getName());
            if (move) {
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                entries.put(id, dst);
                ids.remove(src);
                ids.put(dst, id);
            } else {
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        xml(ex, rootTag, status(0));
    }

    /** An upload's start (or resume), its bytes from the offset the server holds, and its end, checked against its SHA-512. */
    private void upload(HttpExchange ex, String path, String body, byte[] raw) throws IOException {
        String name = path.substring(10, path.length() - 1);
        String q = String.valueOf(ex.getRequestURI().getQuery());
        String token = path.endsWith("/resumebinaryupload/") ? q.replaceAll("^.*tk=([^&]*).*$", "$1") : tag(body, "token");
        if (token == null || !tokens.containsKey(token)) {
            xml(ex, name, status(2));
            return;
        }
        if (path.endsWith("/initbinaryupload/")) {
            File parent = entries.get(String.valueOf(tag(body, "parent")));
            if (parent == null || !parent.isDirectory()) {
                xml(ex, name, status(218));
                return;
            }
            String transaction = tag(body, "transid");
            if (transaction == null || !uploads.containsKey(transaction)) {
                transaction = UUID.randomUUID().toString();
                uploads.put(transaction, new String[] {parent.getPath(), decode(tag(body, "name")), tag(body, "size"),
                        tag(body, "checksum"), File.createTempFile("upload", ".part").getPath()});
            }
            xml(ex, name, status(0) + "<transid>" + transaction + "</transid><offset>"
                    + new File(uploads.get(transaction)[4]).length() + "</offset>");
        } else if (path.endsWith("/resumebinaryupload/")) {
            String[] up = uploads.get(q.replaceAll("^.*tx=([^&]*).*$", "$1"));
            if (up == null) {
                xml(ex, name, status(218));
                return;
            }
            Files.write(new File(up[4]).toPath(), raw, java.nio.file.StandardOpenOption.APPEND);
            xml(ex, name, status(0));
        } else {
            String[] up = uploads.remove(String.valueOf(tag(body, "transid")));
            File part = up == null ? null : new File(up[4]);
            if (part == null || part.length() != Long.parseLong(up[2]) || !up[3].equalsIgnoreCase(sha512(part))) {
                xml(ex, name, status(up == null ? 218 : 3));
                return;
            }
            File file = new File(up[0], up[1]);
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            xml(ex, name, status(0) + "<fileid>" + idOf(file) + "</fileid>");
        }
    }

    private static String sha512(File f) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(f.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void relay(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        File f;
        boolean thumbnail = !path.startsWith("/webrelay/directdownload/");
        if (!thumbnail) {
            String q = ex.getRequestURI().getQuery();
            f = q == null ? null : entries.get(q.replaceAll("^.*fi=([^&]*).*$", "$1"));
        } else if (parts.length == 5 && tokens.containsKey(parts[3])) {
            String params = new String(Base64.getDecoder().decode(parts[4].replace(".jpg", "")), StandardCharsets.UTF_8);
            f = entries.get(params.replaceAll("^(pfd|fi)=([^,]*).*$", "$2"));
        } else {
            send(ex, 403, new byte[0], "text/plain");
            return;
        }
        if (f == null || !f.isFile()) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        if (thumbnail) {
            // the photo scaled to 128 pixels on its longer side, as a JPEG
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(f);
            if (image == null) {
                send(ex, 415, new byte[0], "text/plain");
                return;
            }
            double scale = 128.0 / Math.max(image.getWidth(), image.getHeight());
            int w = Math.max(1, (int) (image.getWidth() * scale));
            int h = Math.max(1, (int) (image.getHeight() * scale));
            java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            small.getGraphics().drawImage(image.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(small, "jpg", out);
            send(ex, 200, out.toByteArray(), "image/jpeg");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("^bytes=(\\d+)-.*$", "$1"));
        byte[] data = new byte[(int) Math.max(0, f.length() - from)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            in.readFully(data);
        }
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (f.length() - 1) + "/" + f.length());
        }
        send(ex, range == null ? 200 : 206, data, mime(f));
    }
}
