/*
 * Proceed button of the SSL warning: it records acceptance on the login dialog and lets the
 * WebView continue loading.
 */
package com.teltario.service.asuscloud.client;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslProceedClickListener implements DialogInterface.OnClickListener {
    final WebLoginViewClient viewClient;
    final SslErrorHandler handler;

    SslProceedClickListener(WebLoginViewClient viewClient,
            SslErrorHandler handler) {
        this.viewClient = viewClient;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is set first; while it is set, onReceivedSslError cancels later SSL errors
        // without asking.
        this.viewClient.dialog.sslAccepted = true;
        this.handler.proceed();
    }
}
