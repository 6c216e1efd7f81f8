/*
 * Full-screen translucent dialog hosting a WebView that loads a login URL and reports the outcome
 * through a LoginResultCallback. WebLoginViewClient reports true or false from page loads and SSL
 * choices, the chrome client handles script dialogs, and cancelling the dialog reports false.
 * setCallback must be called before the dialog can end, since the cancel, page-finished, error and
 * SSL-cancel paths all call the callback.
 */
package com.teltario.service.asuscloud.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class WebLoginDialog extends Dialog implements DialogInterface.OnCancelListener {
    /**
     * Set in onCreate and read by both WebView clients; it is null until the dialog is first
     * created.
     */
    Context context;
    final Activity activity;
    private final Uri url;
    /**
     * Written by SslProceedClickListener and read by WebLoginViewClient.onReceivedSslError.
     */
    boolean sslAccepted = false;
    LoginResultCallback callback = null;

    public WebLoginDialog(Activity activity, Uri url) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setOwnerActivity(activity);
        // These checks run only when assertions are enabled; otherwise null arguments are stored.
        assert (activity != null);
        assert (url != null);
        this.activity = activity;
        this.url = url;
        this.sslAccepted = false;
    }

    public void setCallback(LoginResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The back key or any other cancel reports failure before the dialog closes.
        this.callback.onResult(false);
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        // Registering itself as cancel listener routes the back key to onCancel.
        setOnCancelListener(this);

        FrameLayout content = new FrameLayout(getContext());

        LinearLayout webViewContainer = new LinearLayout(getContext());
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(new WebLoginViewClient(this));

        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled and may open windows without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.loadUrl(this.url.toString());
        ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        webView.setLayoutParams(webViewLayoutParams);
        webView.setVisibility(View.VISIBLE);

        webView.setWebChromeClient(new WebLoginChromeClient(this));
        webViewContainer.addView(webView);
        webViewContainer.setVisibility(View.VISIBLE);
        content.addView(webViewContainer);
        content.setVisibility(View.VISIBLE);
        content.forceLayout();
        webViewContainer.forceLayout();
        ViewGroup.LayoutParams contentLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        addContentView(content, contentLayoutParams);
    }
}
