/*
 * Watches the login WebView: reaching the fixed login form page reports success, and a load error
 * on that same page reports failure; both outcomes go to the owning WebLoginDialog's callback,
 * which then dismisses the dialog. SSL errors are routed through a warning dialog or cancelled.
 */
package com.teltario.service.asuscloud.client;

import android.app.AlertDialog;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashSet;
import java.util.Set;

import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.AccountAuthenticator.Styles;

class WebLoginViewClient extends WebViewClient {
    final WebLoginDialog dialog;
    private final CookieManager cookieManager;
    private final CookieSyncManager syncManager;
    private final Set<String> seenUrls;

    public WebLoginViewClient(WebLoginDialog dialog) {
        this.dialog = dialog;
        this.syncManager = CookieSyncManager.createInstance(this.dialog
                .getContext());
        this.cookieManager = CookieManager.getInstance();
        this.seenUrls = new HashSet<String>();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Uri fixedSiteUri = Uri.parse("https://account.service.example/loginform.aspx");
        // A result of 0 from UrlComparator means the two URIs match; any other finished page is
        // ignored.
        if (UrlComparator.INSTANCE.compareUris(Uri.parse(url), fixedSiteUri) == 0) {
            this.dialog.callback.onResult(true);
            this.dialog.dismiss();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Uri fixedSiteUri = Uri.parse("https://account.service.example/loginform.aspx");
        // Errors on other URLs, such as a sub-resource, are ignored and the dialog stays open.
        if (UrlComparator.INSTANCE.compareUris(Uri.parse(failingUrl), fixedSiteUri) == 0) {
            this.dialog.callback.onResult(false);
            this.dialog.dismiss();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        // With no running activity there is nowhere to show a prompt, so the error is refused.
        if (this.dialog.activity == null || this.dialog.activity.isFinishing()) {
            handler.cancel();
        } else if (!this.dialog.sslAccepted) {
            // setCancelable(false) forces a choice between the two buttons, each handled by its
            // own listener.
            new AlertDialog.Builder(this.dialog.context,
                    Styles.ASUSAccount_AlertDailogStyle)
                    .setCancelable(false)
                    .setTitle(Strings.ssl_err_msg_title)
                    .setMessage(Strings.ssl_err_msg_info)
                    .setPositiveButton(
                            17039379, new SslProceedClickListener(this,
                                    handler))
                    .setNegativeButton(17039369,
                            new SslCancelClickListener(this, handler, view))
                    .create().show();
        } else {
            // Reached only after the user has accepted once; later errors are refused without a
            // prompt.
            handler.cancel();
        }
    }
}
