/*
 * Watches network changes and stops all of the DownloadAndUploadManager's tasks when connectivity
 * changes in certain ways. Each broadcast reads the current Wi-Fi and mobile states and compares
 * them with the states the previous broadcast left on the manager. It then stores the new ones.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

class ConnectivityReceiver extends BroadcastReceiver {
    final DownloadAndUploadManager manager;
    ConnectivityReceiver(DownloadAndUploadManager droboxmanager) {
        super();
        manager = droboxmanager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        if(connectivityManager != null) {
            // Network type 1 is ConnectivityManager.TYPE_WIFI; the mobile state stays UNKNOWN when
            // the device reports no mobile network.
            android.net.NetworkInfo.State wifiNetState = connectivityManager.getNetworkInfo(1).getState();
            android.net.NetworkInfo.State mobileNetState = android.net.NetworkInfo.State.UNKNOWN;            
            android.net.NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(mobileInfo != null) {
				mobileNetState = mobileInfo.getState();
			}	
            
            Log.d("DownloadAndUploadManager", (new StringBuilder("onReceive wifiState:")).append(wifiNetState).append(", mobileState:").append(mobileNetState).append(", oldState:").append(manager.wifiState).toString());

            // manager.wifiState serves as an online flag: CONNECTED while either network is up,
            // UNKNOWN otherwise, and going from offline to online stops all tasks.
            if(android.net.NetworkInfo.State.CONNECTED == wifiNetState || android.net.NetworkInfo.State.CONNECTED == mobileNetState) {
                if(android.net.NetworkInfo.State.CONNECTED != manager.wifiState) {
                    manager.wifiState = android.net.NetworkInfo.State.CONNECTED;    
                    manager.stopAllTasks();
                }
                // mobileState and ethernetState hold the previous Wi-Fi and mobile states, so this
                // fires when one network drops while another stays up, e.g. Wi-Fi going from
                // CONNECTED to DISCONNECTED with mobile still connected.
                if((manager.mobileState == android.net.NetworkInfo.State.CONNECTED && wifiNetState == android.net.NetworkInfo.State.DISCONNECTED)
                 || (manager.ethernetState == android.net.NetworkInfo.State.CONNECTED && mobileNetState == android.net.NetworkInfo.State.DISCONNECTED)) 
                {
                    manager.wifiState = android.net.NetworkInfo.State.CONNECTED;
                    manager.stopAllTasks();
                }
            } else {
                manager.wifiState = android.net.NetworkInfo.State.UNKNOWN;
            }
            
            // Stored last so that the checks above compare against the previous broadcast.
            manager.mobileState = wifiNetState;
            manager.ethernetState = mobileNetState;
        }
    }
}
