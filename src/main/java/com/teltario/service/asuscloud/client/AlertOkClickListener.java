/*
 * OK handler for the native dialog that mirrors a page's JavaScript alert; it only closes that
 * dialog, because the script's result was already cancelled.
 */
package com.teltario.service.asuscloud.client;

import android.content.DialogInterface;

class AlertOkClickListener implements DialogInterface.OnClickListener {
    final WebLoginChromeClient chromeClient;

    AlertOkClickListener(WebLoginChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
