/*
 * Toggles the server on click: stops it if it is running, otherwise starts it, judged from the
 * running state at click time.
 */
package com.teltario.filemanager.activity;

import android.view.View;

class ServerToggleClickListener implements View.OnClickListener {
    final HttpServerActivity activity;

    ServerToggleClickListener(HttpServerActivity context) {
        this.activity = context;
    }

    @Override
    public void onClick(View v) {
        if (activity.server.isRunning())
            activity.stopServer();
        else
            activity.startServer();
    }
}
