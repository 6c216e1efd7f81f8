/*
 * Replaces the WebView's JavaScript dialogs for the login page: alerts become a native dialog, and
 * confirms are refused with nothing shown.
 */
package com.teltario.service.asuscloud.client;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.teltario.service.AccountAuthenticator.Strings;

class WebLoginChromeClient extends WebChromeClient {
    final WebLoginDialog dialog;

    WebLoginChromeClient(WebLoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
            final JsResult result) {
        AlertDialog.Builder b = new AlertDialog.Builder(
                this.dialog.context);
        b.setMessage(message).setNeutralButton(Strings.confirm_ok,
                new AlertOkClickListener(this)).show();
        // Cancelling at once lets the script go on without waiting for the native dialog to close;
        // returning true keeps the WebView from showing its own.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
            final JsResult result) {
        // Cancelling makes the page's confirm call return false.
        result.cancel();
        return true;
    }
}
