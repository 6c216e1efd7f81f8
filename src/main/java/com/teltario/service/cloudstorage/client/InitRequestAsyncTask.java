/*
 * Waits off the main thread for the service's client messenger and then sends the init message
 * that InitRequest could not send yet. doInBackground only polls. onPostExecute runs on the main
 * thread, checks the messenger again, and either sends the message built from the request's token
 * and app data or calls onInitLibFailed(false) on the manager.
 */
package com.teltario.service.cloudstorage.client;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.tunnelconnection.common.TunnelConnectionMsgObj;

class InitRequestAsyncTask extends AsyncTask<Void, Void, Boolean> {
    final InitRequest request;

    private boolean ready = false;

    InitRequestAsyncTask(InitRequest request) {
        this.request = request;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            int counter = 0;
            // Example: counter starts at 0 with a bound of 9, so the loop sleeps at most 10 times,
            // about 5 seconds, before giving up.
            while (CloudStorageService.getClientMessenger() == null && counter <= 9) {
                Thread.sleep(500);
                counter++;
            }
            if (TunnelConnectionManager.DEBUG) {
                Log.d("TunnelConnectionManager.java", "counter:" + counter);
            }
         // ready becomes true even when the wait ran out; an interrupt leaves it false.
         ready = true;
        } catch (InterruptedException e) {
            Log.e("TunnelConnectionManager.java", "executeShare error:" + e.toString());
        } catch (Exception e) {
            Log.e("TunnelConnectionManager.java", "executeShare Exception error:" + e.toString());
        }

        return ready;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The background result is not used; the messenger is checked again here, so both a
        // timeout and a late arrival are decided at this point.
        if (CloudStorageService.getClientMessenger() == null) {
            request.manager.onInitLibFailed(false);
        } else {
            try {
                TunnelConnectionMsgObj msgObj = new TunnelConnectionMsgObj();
                msgObj.setToken(request.appToken);
                msgObj.setAppData(request.appData);

                Message msg = Message.obtain(null, 1);
                Bundle bundle = new Bundle();
                bundle.putParcelable("bundle_key_msgobj", msgObj);
                msg.setData(bundle);
                msg.replyTo = CloudStorageService.getHandlerMessenger();
                CloudStorageService.getClientMessenger().send(msg);
            } catch (Exception e) {
                Log.e("TunnelConnectionManager.java", "sendInitRequest onPostExecute Exception:" + e.toString());
                e.printStackTrace();
                // A send failure is also reported as an init failure, so the manager is told in
                // both error cases.
                request.manager.onInitLibFailed(false);
            }
        }
    }
}
