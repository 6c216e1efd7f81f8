/*
 * Mirrors HTTP file-server events into the server activity's UI. On start it swaps the stopped
 * layout for the running one, acquires the activity's wake lock and opens a usage session. On stop
 * it reverses each of these and resets the activity's state. Address changes show either the Wi-Fi
 * name with the address or a no-network message.
 */
package com.teltario.filemanager.activity;

import android.util.Log;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.WakeLockUtils;
import com.teltario.remote.dialog.RemoteWiFiTurnOnDialogFragment;
import com.teltario.filetransfer.http.server.IHttpFileServerStateListener;
import com.teltario.tracking.usage.EntryPoint;
import com.teltario.tracking.usage.UsageTracker;

class HttpServerStateListener implements IHttpFileServerStateListener {
    final HttpServerActivity activity;

    HttpServerStateListener(HttpServerActivity context) {
        this.activity = context;
    }

    @Override
    public void onServerStarted() {
        Log.d("test", "server start");
        activity.stoppedLayout.setVisibility(8);
        activity.runningLayout.setVisibility(0);
        activity.descriptionText.setText(activity.getString(R.string.httpserver_instruction));
        WakeLockUtils.acquire(activity, activity.wakeLock);
        activity.showRunningState();
        // The session entry point is PromoteNotification when the activity has a promotion,
        // otherwise Tool.
        UsageTracker.startSession(activity.getPromotion() != null ? EntryPoint.PromoteNotification : EntryPoint.Tool);
    }

    @Override
    public void onAddressChanged(String address) {
        // A null address means no network: the address text is cleared, and if a Wi-Fi prompt is
        // pending the turn-on dialog is shown with argument -1.
        if (address == null) {
            activity.descriptionText.setText(activity.getString(R.string.httpserver_no_network));
            activity.addressText.setText("");
            if (activity.wifiDialogPending)
                RemoteWiFiTurnOnDialogFragment.newInstance(-1).show(activity.getFragmentManager(), "RemoteWiFiTurnOnDialogFragment");
        } else {
            activity.descriptionText.setText(String.format("%s %s\n\n%s", new Object[]{activity.getString(R.string.httpserver_connectwifiname),
                    activity.getWifiName(), activity.getString(R.string.httpserver_instruction)}));
            activity.addressText.setText(address);
        }
        // Cleared on every address change, so one pending request shows the Wi-Fi dialog at most
        // once.
        activity.wifiDialogPending = false;
    }

    @Override
    public void onServerStopped() {
        UsageTracker.endSession();

        activity.stoppedLayout.setVisibility(0);
        activity.runningLayout.setVisibility(8);
        // Pairs with the acquire in onServerStarted on the same wake lock field.
        WakeLockUtils.release(activity.wakeLock);
        activity.descriptionText.setText(activity.getString(R.string.httpserver_description));
        activity.addressText.setText("");
        activity.resetState();
    }
}
