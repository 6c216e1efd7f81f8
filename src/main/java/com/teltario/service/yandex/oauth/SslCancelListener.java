/*
 * Click handler for an SSL error prompt that refuses the connection. It cancels the SSL error
 * handler, clears the WebView's stored SSL choices and dismisses the OAuth dialog.
 */
package com.teltario.service.yandex.oauth;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

class SslCancelListener implements DialogInterface.OnClickListener {
    final OAuthWebViewClient client;
    final SslErrorHandler handler;
    final WebView view;

    SslCancelListener(OAuthWebViewClient client, SslErrorHandler handler, WebView view) {
        this.client = client;
        this.handler = handler;
        this.view = view;
    }
    public void onClick(DialogInterface dialog, int which) {
        handler.cancel();
        // Clearing the stored SSL choices means a later SSL error is not answered from an earlier
        // decision.
        view.clearSslPreferences();
        client.dialog.dismiss();
    }
}
