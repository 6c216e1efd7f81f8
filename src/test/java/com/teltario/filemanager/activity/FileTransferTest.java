package com.teltario.filemanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi file transfer from the home page's tool: a browser-like client on 127.0.0.1 lists, downloads, uploads and zips. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * External storage root; the launcher's sample files are made here, and uploads are checked
     * here on disk.
     */
    private File storage;
    /**
     * The transfer activity built from the intent the tool click started; the test clicks its
     * start and stop buttons and reads its layouts.
     */
    private HttpServerActivity server;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Port 0 is stored under the server's port key, so the test accepts any port after the
        // address and never hard-codes one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(HttpServerActivity.KEY_PORT, 0).apply();
        storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
        Activity home = Launcher.launch(storage);
        // Clicking the tool tagged 1000 only records an intent in the shadow; no activity is
        // created by the click.
        home.findViewById(R.id.tool_table).findViewWithTag(1000).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // The recorded intent is resolved by its component class name and built with setup(),
        // which runs create, start and resume; the cast requires that component to be
        // HttpServerActivity.
        server = (HttpServerActivity) Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    @Test
    public void browserListsDownloadsUploadsAndZipsThenStopEndsTheSession() throws Exception {
        server.findViewById(R.id.httpserver_start).performClick();
        String address = ((TextView) server.findViewById(R.id.httpserver_address)).getText().toString();
        assertTrue(address, address.startsWith("http://127.0.0.1:"));
        assertTrue(server.runningLayout.isShown());

        // The root listing is JSON whose items array holds objects with a name field; only
        // presence is checked, so order and any extra sample files do not matter.
        JSONArray items = new JSONObject(request("GET", address + "/", null, null)).getJSONArray("items");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        assertTrue(names.toString(), names.contains("readme.txt") && names.contains("Documents"));
        assertEquals("Sample files made by the launcher", request("GET", address + "/readme.txt", null, null));

        String boundary = "xyzzy";
        // The multipart body is built by hand: CRLF line ends, the same boundary as in the
        // Content-Type header, and a closing boundary ending in two dashes, or the server cannot
        // find the file part.
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded bytes\r\n--" + boundary + "--\r\n";
        request("POST", address + "/Music", "multipart/form-data; boundary=" + boundary, form);
        assertEquals("uploaded bytes", new String(Files.readAllBytes(new File(storage, "Music/up.txt").toPath()), "UTF-8"));

        // The compress reply is a path, not the zip bytes; appending it to the address gives a URL
        // that is then read as a zip stream.
        String zipPath = request("POST", address + "/compress/", "application/json",
                "{\"items\":[{\"path\":\"/readme.txt\"},{\"path\":\"/Documents\"}]}");
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new URL(address + zipPath).openStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        // Entries are named relative to the listed root, so the Documents folder arrives with its
        // contents under a Documents/ prefix.
        assertTrue(entries.toString(), entries.contains("readme.txt") && entries.contains("Documents/notes.txt"));

        server.findViewById(R.id.httpserver_stop).performClick();
        // Stopping posts work to the main looper; idling runs it before the layout and address are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.stoppedLayout.isShown());
        assertEquals("", ((TextView) server.findViewById(R.id.httpserver_address)).getText().toString());
        List<String> usage = new ArrayList<String>();
        // Each log message under the UsageReporter tag is a usage line; one upload and one
        // compress must each be counted once, plus a duration line for the tool.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UsageReporter")) {
            usage.add(item.msg);
        }
        assertTrue(usage.toString(), usage.contains("event WebPage Upload 1") && usage.contains("event WebPage Compress 1")
                && usage.stream().anyMatch(m -> m.startsWith("duration UsageTime Tool")));
    }

    /**
     * Sends one HTTP request and returns the reply body; a null body means no output stream, so
     * GET requests carry no Content-Type.
     */
    private static String request(String method, String url, String type, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // A status other than 200 fails here with the code shown, before getInputStream would
        // throw on an error reply.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // transferTo copies until end of stream, so the whole body is buffered before it is
            // decoded.
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
