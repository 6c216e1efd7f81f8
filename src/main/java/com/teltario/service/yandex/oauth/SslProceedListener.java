/*
 * Click handler for an SSL error prompt that accepts the connection. It sets the controller's
 * dismissed flag and lets loading continue through handler.proceed.
 */
package com.teltario.service.yandex.oauth;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslProceedListener implements DialogInterface.OnClickListener {
    final OAuthWebViewClient client;
    final SslErrorHandler handler;

    SslProceedListener(OAuthWebViewClient client, SslErrorHandler handler) {
        this.client = client;
        this.handler = handler;
    }
    public void onClick(DialogInterface dialog, int which) {
        client.dialog.controller.dismissed = true;
        handler.proceed();
    }
}
