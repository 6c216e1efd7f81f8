package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.filesystem.FileManager;
import com.teltario.filetransfer.http.server.HttpFileServer;
import com.teltario.tracking.usage.EntryPoint;
import com.teltario.tracking.usage.UsageTracker;

import java.io.File;
import java.io.IOException;

/**
 * Wi-Fi file transfer (home page tool 1000): starts and stops the HTTP server that lets a browser
 * on the same Wi-Fi network list, download, upload and zip the files of the storage, and shows its
 * address. The port is the setting "httpserver_port" (0: any free port).
 */
public class HttpServerActivity extends Activity {

    public static final String KEY_PORT = "httpserver_port";

    View stoppedLayout;
    View runningLayout;
    TextView descriptionText;
    TextView addressText;
    PowerManager.WakeLock wakeLock;
    /** Set when a start found no Wi-Fi address: the listener then asks to turn Wi-Fi on. */
    boolean wifiDialogPending;
    HttpFileServer server;
    private final HttpServerStateListener stateListener = new HttpServerStateListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_http_server);
        stoppedLayout = findViewById(R.id.httpserver_stopped);
        runningLayout = findViewById(R.id.httpserver_running);
        descriptionText = (TextView) findViewById(R.id.httpserver_description);
        addressText = (TextView) findViewById(R.id.httpserver_address);
        findViewById(R.id.httpserver_start).setOnClickListener(new ServerToggleClickListener(this));
        findViewById(R.id.httpserver_stop).setOnClickListener(new ServerToggleClickListener(this));
        findViewById(R.id.httpserver_restart).setOnClickListener(new ServerRestartClickListener(this));
        addressText.setOnClickListener(new ServerAddressClickListener(this));
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "filemanager:httpserver");
        server = createServer();
        UsageTracker.logLaunch(this, getPromotion() != null ? EntryPoint.PromoteNotification : EntryPoint.Tool);
    }

    @Override
    protected void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    /** The promotion that opened this screen, or null when the user opened the tool. */
    String getPromotion() {
        return getIntent().getStringExtra("promotion");
    }

    String getWifiName() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo() == null ? "" : wifi.getConnectionInfo().getSSID();
    }

    /** The device's Wi-Fi address, or null without one. */
    private String wifiAddress() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        return ip == 0 ? null : (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    private HttpFileServer createServer() {
        return new HttpFileServer(wifiAddress(), PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_PORT, 8080),
                new FileManager(Environment.getExternalStorageDirectory(), new File(getCacheDir(), "compress")), stateListener);
    }

    void startServer() {
        if (server.isRunning()) {
            return;
        }
        if (wifiAddress() == null) {
            wifiDialogPending = true;
            stateListener.onAddressChanged(null);
            return;
        }
        server = createServer();
        try {
            server.start();
        } catch (IOException e) {
            new AlertDialog.Builder(this).setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, new FinishDialogListener(this)).show();
        }
    }

    void stopServer() {
        server.stop();
    }

    void restartServer() {
        stopServer();
        startServer();
    }

    /** A start the user confirmed. */
    void confirmAndStart() {
        wifiDialogPending = false;
        startServer();
    }

    /** The screen follows the server's state. */
    void onServerStateChanged() {
        stoppedLayout.setVisibility(server.isRunning() ? View.GONE : View.VISIBLE);
        runningLayout.setVisibility(server.isRunning() ? View.VISIBLE : View.GONE);
    }

    /** While running, the address can be clicked to show it large. */
    void showRunningState() {
        addressText.setClickable(true);
    }

    void resetState() {
        wifiDialogPending = false;
        addressText.setClickable(false);
    }

    void showAddress() {
        new AlertDialog.Builder(this).setMessage(server.getAddress())
                .setPositiveButton(android.R.string.ok, new NoOpDialogListener(this)).show();
    }
}
