/*
 * Click handler that asks the server activity to restart its server; the view argument is ignored.
 */
package com.teltario.filemanager.activity;

import android.view.View;

class ServerRestartClickListener implements View.OnClickListener {
    final HttpServerActivity activity;

    ServerRestartClickListener(HttpServerActivity context) {
        this.activity = context;
    }

    @Override
    public void onClick(View v) {
        activity.restartServer();
    }
}
