/*
 * Timer task that, when run, posts message 113 to the scanner's handler, which treats it as a scan
 * timeout.
 */
package com.teltario.filemanager.samba;

import android.os.Message;

import java.util.TimerTask;

class ScanTimeoutTask extends TimerTask {
    
    final LanScanner scanner;

    ScanTimeoutTask(LanScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        Message msg = new Message();
        msg.what = 113;
        scanner.handler.sendMessage(msg);
    }
}
