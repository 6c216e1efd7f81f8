/*
 * A progress dialog for TokenHelperActivity. When the user presses back, it runs the normal dialog
 * handling, cancels every pending request and finishes the activity.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.ProgressDialog;
import android.content.Context;

class CancelableProgressDialog extends ProgressDialog {
    final TokenHelperActivity activity;

    public CancelableProgressDialog(TokenHelperActivity tokenHelperActivity, Context context) {
        super(context);
        this.activity = tokenHelperActivity;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When authManager is null, pending requests are left alone and only the activity is
        // finished.
        if (this.activity.authManager != null) {
            this.activity.authManager.cancelAllRequests();
        }
        this.activity.finish();
    }
}
