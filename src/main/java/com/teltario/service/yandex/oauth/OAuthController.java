/*
 * Owns the OAuth dialog for one login attempt. The constructor builds an OAuthDialog with the URI
 * and callback, showAndLoad shows it and loads a URL, and dismissDialog closes it. The
 * package-visible dismissed flag is set by SslProceedListener.
 */
package com.teltario.service.yandex.oauth;

import android.content.Context;
import android.net.Uri;

public class OAuthController {
    private OAuthDialog dialog;
    private Uri authUri;
    boolean dismissed = false;
    Context context;

    public OAuthController(Context context, Uri authUri, final OAuthCallback callback) 
    {
        this.authUri = authUri;
        this.context = context;

        dialog = new OAuthDialog(this, this.context, this.authUri, callback);
        dismissed = false;
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    public void showAndLoad(String url) {
        dialog.show();
        dialog.loadAuthPage(url);
    }
}
