// Stand-in for the app-recommendation server and its CDN, which can't be reached here: plain Java
// HTTP on 127.0.0.1. It hands out the configuration (/config), the curated list (/apps/curated), the
// popular list (/apps/popular) and, for a POST naming the packages on a device, the popular apps the
// device lacks (/apps/personal); the image files under /cdn/ come from a folder the run fills, and
// impression hits (/impression/<package>/<index>) are counted. A run adds its apps and points the
// setting recommend.server at url().
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecommendationServer {
    private final HttpServer server;
    private final File folder;
    private final JSONObject config = new JSONObject();
    private final Map<String, List<JSONObject>> lists = new ConcurrentHashMap<>();
    private final List<String> impressions = new CopyOnWriteArrayList<>();

    /** Serves the image files of folder under /cdn/. */
    public RecommendationServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void setConfig(String key, Object value) throws JSONException {
        config.put(key, value);
    }

    /**
     * Adds an app to the list "curated" or "popular". Its icon is /cdn/<package>.png, its screenshots
     * /cdn/<package>-<index>.jpg and its banners /cdn/<package>-<type>.jpg; it has two impression URLs.
     */
    public void addApp(String list, String packageName, String title, String category, int screenshots,
            String... bannerTypes) throws JSONException {
        String cdn = url() + "/cdn/" + packageName;
        JSONObject app = new JSONObject().put("packageName", packageName).put("appTitle", title)
                .put("description", "About " + title).put("rawCategory", category)
                .put("downloadUrl", "market://details?id=" + packageName).put("iconUrl", cdn + ".png");
        JSONArray shots = new JSONArray();
        for (int i = 0; i < screenshots; i++) {
            shots.put(cdn + "-" + i + ".jpg");
        }
        JSONObject banners = new JSONObject();
        for (String type : bannerTypes) {
            banners.put(type, cdn + "-" + type + ".jpg");
        }
        app.put("screenshotUrls", shots).put("banners", banners).put("impressionUrls",
                new JSONArray().put(url() + "/impression/" + packageName + "/0")
                        .put(url() + "/impression/" + packageName + "/1"));
        lists.computeIfAbsent(list, k -> new CopyOnWriteArrayList<>()).add(app);
    }

    /** The impression hits received, as "<package>/<index>". */
    public List<String> impressions() {
        return new ArrayList<>(impressions);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.equals("/config")) {
                send(ex, 200, "application/json", config.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/apps/curated") || path.equals("/apps/popular")) {
                sendApps(ex, lists.getOrDefault(path.substring(6), new ArrayList<>()), new HashSet<>());
            } else if (path.equals("/apps/personal") && ex.getRequestMethod().equals("POST")) {
                JSONArray installed = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("installed");
                Set<String> skip = new HashSet<>();
                for (int i = 0; i < installed.length(); i++) {
                    skip.add(installed.getString(i));
                }
                sendApps(ex, lists.getOrDefault("popular", new ArrayList<>()), skip);
            } else if (path.startsWith("/impression/")) {
                impressions.add(path.substring(12));
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/cdn/") && new File(folder, path.substring(5)).isFile()) {
                send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg",
                        Files.readAllBytes(new File(folder, path.substring(5)).toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendApps(HttpExchange ex, List<JSONObject> apps, Set<String> skip) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject app : apps) {
            if (!skip.contains(app.getString("packageName"))) {
                array.put(app);
            }
        }
        send(ex, 200, "application/json", new JSONObject().put("apps", array).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
