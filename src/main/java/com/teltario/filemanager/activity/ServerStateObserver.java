/*
 * Forwards every notification to the server activity's onServerStateChanged, ignoring which
 * observable sent it and any data.
 */
package com.teltario.filemanager.activity;

import java.util.Observable;
import java.util.Observer;

class ServerStateObserver implements Observer {
    final HttpServerActivity activity;

    ServerStateObserver(HttpServerActivity context) {
        this.activity = context;
    }

    @Override
    public void update(Observable observable, Object data) {
        activity.onServerStateChanged();
    }
}
