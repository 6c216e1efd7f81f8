package com.teltario.filemanager.samba;

import android.os.Bundle;
import android.os.Message;

import com.teltario.filemanager.samba.provider.AccountStore;

import java.net.InetSocketAddress;
import java.net.Socket;

import jcifs.netbios.NbtAddress;

/**
 * Probes one host for SMB (ports 445 and 139). A host that answers is posted as 111 with its
 * SambaItem, named by its NetBIOS name (its address where it has none) and carrying the account
 * saved for it.
 */
class HostScanTask implements Runnable {

    private static final int[] SMB_PORTS = {445, 139};
    private static final int CONNECT_TIMEOUT_MS = 1000;

    final LanScanWorker worker;
    final String host;

    HostScanTask(LanScanWorker worker, String host) {
        this.worker = worker;
        this.host = host;
    }

    @Override
    public void run() {
        if (!sharesFiles()) {
            return;
        }
        SambaItem item = AccountStore.findAccount(pcName(), host);
        LanScanner scanner = worker.scanner;
        if (scanner.worker != worker) {
            return;
        }
        Message msg = scanner.handler.obtainMessage(111);
        Bundle bundle = new Bundle();
        bundle.putParcelable("smaba_item", item);
        msg.setData(bundle);
        scanner.handler.sendMessage(msg);
    }

    private boolean sharesFiles() {
        for (int port : SMB_PORTS) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                return true;
            } catch (Exception e) {
                // closed or filtered: try the next port
            } finally {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    private String pcName() {
        try {
            for (NbtAddress address : NbtAddress.getAllByAddress(host)) {
                if (!address.isGroupAddress()) {
                    return address.getHostName();
                }
            }
        } catch (Exception e) {
            // no NetBIOS name service on this host
        }
        return host;
    }
}
