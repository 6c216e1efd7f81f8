/*
 * Watches the WebView owned by OAuthDialog. The progress dialog is shown when each page starts and
 * hidden when it finishes. When a finished page's URL starts with the redirect host, the text
 * after '#' is decoded into a Bundle and passed to TokenFetchTask, which reports through the
 * dialog's callback. The other overrides defer to WebViewClient.
 */
package com.teltario.service.yandex.oauth;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltario.service.BaiduPCS.client.WebUtil;

class OAuthWebViewClient extends WebViewClient {
    final OAuthDialog dialog; 
    
    public OAuthWebViewClient(OAuthDialog dialog) {
        super();
        this.dialog = dialog;  
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        Log.i("Yandex", "onPageFinished=" + url);
        if ((dialog.progressDialog != null) && dialog.progressDialog.isShowing())
            dialog.progressDialog.dismiss();

        if (url.startsWith("https://oauth.yandex.com")) {
            // the token parameters are carried in the URL fragment
            Bundle values = WebUtil.decodeUrl(url.toString()
                    .substring(url.toString().indexOf('#') + 1));
            TokenFetchTask task = new TokenFetchTask(this, values);
            task.execute();
            return;
        } else
            super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // This relies on progressDialog, which exists once OAuthDialog.onCreate has run.
        dialog.progressDialog.show();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(
            WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }
}
