/*
 * A full-screen translucent dialog that hosts the WebView for the OAuth login page, plus a
 * progress dialog shown while pages load. showAndLoad calls show, which runs onCreate, before
 * loadAuthPage is called. onCreate attaches OAuthWebViewClient, which reads progressDialog and
 * callback. Pressing back reports a cancel, and dismissal tears down the progress dialog and the
 * WebView.
 */
package com.teltario.service.yandex.oauth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.BaiduPCS.client.WebUtil;

class OAuthDialog extends Dialog implements DialogInterface.OnDismissListener {
    final OAuthController controller;
    private boolean loaded = false;
    private WebView webView;
    private Uri uri;
    OAuthCallback callback;
    ProgressDialog progressDialog;

    public OAuthDialog(OAuthController controller, Context ctx, final Uri uri,
            OAuthCallback callback) {

        super(ctx, android.R.style.Theme_Translucent_NoTitleBar);
        this.controller = controller;
        // Created in the constructor, so the field is set before onCreate or loadAuthPage uses it.
        webView = new WebView(getContext()); 
        this.uri = uri;
        this.callback = callback;

        // The dialog listens to its own dismissal so it can release its views.
        setOnDismissListener(this);
    }

    public void loadAuthPage(final String url) {
        loaded = false;
        // Cache, history and cookies are cleared before each load, so the page starts without
        // state from an earlier login.
        webView.clearCache(true);
        webView.clearHistory();

        WebUtil.clearCookies(controller.context);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed cancels and dismisses the dialog, then onCancel makes the activity
        // finish as cancelled.
        callback.onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress dialog exists only after onCreate; OAuthWebViewClient shows it when each
        // page starts.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(getContext().getResources().getString(Strings.loading));
        progressDialog.setCanceledOnTouchOutside(false);
        FrameLayout frameLayout = new FrameLayout(getContext());
        LinearLayout wvLayout = new LinearLayout(getContext());

        webView.setWebViewClient(new OAuthWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.VISIBLE);
        wvLayout.addView(webView);
        wvLayout.setVisibility(View.VISIBLE);
        frameLayout.addView(wvLayout);
        frameLayout.setVisibility(View.VISIBLE);

        frameLayout.forceLayout();
        wvLayout.forceLayout();

        // addContentView adds the layout to the dialog window instead of replacing its content.
        addContentView(frameLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After this the WebView is destroyed, so this dialog cannot load pages again.
        progressDialog.dismiss();
        if (webView != null)
          webView.destroy();
    }
}
