package com.teltario.filemanager.samba;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.teltario.filemanager.samba.provider.AccountStore;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Finds the PCs that share folders on the LAN: probes every host of the Wi-Fi address's subnet
 * (LanScanWorker, HostScanTask) and collects what it finds in items, on the main thread
 * (LanScanHandler). Posts 112 when the scan ends and 113 when it runs past the time-out.
 */
public class LanScanner {

    private static final long SCAN_TIMEOUT_MS = 30000;

    private static LanScanner instance;

    final Context context;
    final LanScanHandler handler;
    final ArrayList<SambaItem> items = new ArrayList<SambaItem>();
    boolean prepend;
    boolean grouped;
    /** The device's own address, skipped by the scan. */
    String subnet = "";
    /** The running scan; a probe of an older scan posts nothing. */
    volatile LanScanWorker worker;
    private Timer timer;
    private Thread scanThread;

    private LanScanner(Context context) {
        this.context = context;
        handler = new LanScanHandler(this);
        AccountStore.setContext(context);
    }

    public static synchronized LanScanner getInstance(Context context) {
        if (instance == null) {
            instance = new LanScanner(context.getApplicationContext());
        }
        return instance;
    }

    /** The hosts found so far, or none when no scan has run. */
    static synchronized ArrayList<SambaItem> foundItems() {
        return instance == null ? new ArrayList<SambaItem>()
                : new ArrayList<SambaItem>(instance.items);
    }

    /** Puts item (a PC found, now with its account) in place of the one found at its address. */
    synchronized void replaceItem(SambaItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIpAddress().equals(item.getIpAddress())) {
                items.set(i, item);
            }
        }
    }

    /** Shows the hosts found so far. */
    public void update() {
        SambaClient.getInstance(null).refreshList();
    }

    /** Drops the hosts found before and scans the subnet of the Wi-Fi address again. */
    synchronized void startScan() {
        stopScan();
        items.clear();
        subnet = wifiAddress();
        int dot = subnet.lastIndexOf('.');
        if (dot < 0) {
            handler.sendEmptyMessage(112);
            return;
        }
        final LanScanWorker scan = new LanScanWorker(this, subnet.substring(0, dot), 1, 255);
        worker = scan;
        timer = new Timer();
        timer.schedule(new ScanTimeoutTask(this), SCAN_TIMEOUT_MS);
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scan.run();
                synchronized (LanScanner.this) {
                    if (worker == scan) {
                        worker = null;
                        timer.cancel();
                        handler.sendEmptyMessage(112);
                    }
                }
            }
        });
        scanThread.start();
    }

    synchronized void stopScan() {
        worker = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }
        for (int what = 111; what <= 114; what++) {
            handler.removeMessages(what);
        }
    }

    private String wifiAddress() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0
                : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return "";
        }
        // The int holds the address low byte first.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
                + ((ip >> 24) & 0xff);
    }
}
