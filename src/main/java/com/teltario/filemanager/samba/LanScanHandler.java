/*
 * Runs on the handler's thread and turns scan messages into changes to the scanner's item list and
 * into UI refreshes: 111 carries one found device, 112 and 113 end the scan, and 114 only asks for
 * a list update. The scanner's items, prepend and grouped fields are read and written here. The
 * shared SambaClient busy flag limits how often a found device triggers an update.
 */
package com.teltario.filemanager.samba;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.ToastUtils;

class LanScanHandler extends Handler {

    final LanScanner scanner;

    LanScanHandler(LanScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void handleMessage(Message msg) {
        // Casting null to Activity selects that getInstance overload. The instance is fetched on
        // every message, before any branch uses it.
        SambaClient controller = SambaClient.getInstance((Activity) null);
        switch (msg.what) {
            case 111: // device found
                Bundle bundle = msg.getData();
                SambaItem item = (SambaItem) bundle.getParcelable("smaba_item");
                // The first item after prepend is set goes to the top of a grouped list, and
                // prepend is then cleared. Items with a user name go to the top, or to index 1
                // when the list is grouped and its top item also has a user name, so that the top
                // item stays first. Items without a user name are appended.
                if (scanner.prepend && scanner.grouped) {
                    scanner.items.add(0, item);
                    scanner.prepend = false;
                } else if (!TextUtils.isEmpty(item.getUserName())) {
                    if (scanner.grouped
                            && !TextUtils.isEmpty(((SambaItem) scanner.items.get(0)).getUserName())) {
                        scanner.items.add(1, item);
                    } else {
                        scanner.items.add(0, item);
                    }
                } else {
                    scanner.items.add(item);
                }
                // update UI
                if (SambaClient.active) {
                    // A found device triggers an update only when the client is active and not
                    // busy. Busy is set first, so later devices are not shown until something
                    // clears the flag.
                    if (!controller.isBusy()) {
                        controller.setBusy(true);
                        scanner.update();
                    }
                }
                break;

            case 112: // scan finished
                // Scan end and timeout both leave the client busy and refresh its list; only the
                // timeout also shows a toast.
                if (!controller.isBusy()) {
                    controller.setBusy(true);
                }
                controller.refreshList();
                break;

            case 113: // scan timed out
                controller.setBusy(true);
                controller.refreshList();
                ToastUtils.show(scanner.context, R.string.scan_time_out, Toast.LENGTH_LONG);
                break;

            case 114: // refresh list
                scanner.update();
                break;
        }
    }
}
