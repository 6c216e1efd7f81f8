/*
 * Click handler that asks the HTTP server activity to show its address; the clicked view is not
 * used.
 */
package com.teltario.filemanager.activity;

import android.view.View;

class ServerAddressClickListener implements View.OnClickListener {
    final HttpServerActivity activity;

    ServerAddressClickListener(HttpServerActivity context) {
        this.activity = context;
    }

    @Override
    public void onClick(View v) {
        activity.showAddress();
    }
}
