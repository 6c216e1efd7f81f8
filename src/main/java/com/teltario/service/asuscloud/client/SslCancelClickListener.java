/*
 * Cancel button of the SSL warning: it refuses the certificate, drops earlier SSL choices in the
 * WebView, reports false through the login dialog's callback and closes that dialog.
 */
package com.teltario.service.asuscloud.client;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

class SslCancelClickListener implements DialogInterface.OnClickListener {
    final WebLoginViewClient viewClient;
    final SslErrorHandler handler;
    final WebView view;

    SslCancelClickListener(WebLoginViewClient viewClient,
            SslErrorHandler handler, WebView view) {
        this.viewClient = viewClient;
        this.handler = handler;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.handler.cancel();
        // clearSslPreferences drops stored proceed decisions, so the WebView does not reuse them
        // on the next load.
        this.view.clearSslPreferences();
        this.viewClient.dialog.callback.onResult(false);
        this.viewClient.dialog.dismiss();
    }
}
