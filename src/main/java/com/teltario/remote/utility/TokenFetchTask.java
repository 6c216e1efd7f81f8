/*
 * Background task that requests an auth token for an account name and auth type once its
 * AuthClient has a bound service. doInBackground polls owner.service for up to about two seconds.
 * Then onPostExecute, on the main thread, either calls getAuthToken with the client's callback or
 * logs a timeout. The Integer result carries no data, since the background step always returns
 * null.
 */
package com.teltario.remote.utility;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

class TokenFetchTask extends AsyncTask<Void, Integer, Integer> {
    final AuthClient owner;
    private String accountName;
    private String authType;

    TokenFetchTask(AuthClient paramAuthClient, String paramString1, String paramString2) {
        this.owner = paramAuthClient;
        this.accountName = paramString1;
        this.authType = paramString2;
    }

    protected Integer fetchWithRetry(Void... paramArrayOfVoid) {
        int i = 0;
        // Wait up to 20 * 100 ms for the service to be bound.
        while (i < 20 && this.owner.service == null) {
            try {
                Thread.sleep(100L);
                // The counter advances only after a full sleep, so an interrupt retries without
                // using up an attempt; 20 full sleeps give the 2000 ms cap.
                i++;
                Log.d(this.owner.tag, "Waiting time  = " + i * 100 + "ms");
            } catch (InterruptedException localInterruptedException) {
                localInterruptedException.printStackTrace();
            }
        }
        return null;
    }

    protected void dispatchResult(Integer paramInteger) {
        try {
            // service is read again because the connection callback may have set or cleared it
            // after polling ended.
            if (this.owner.service != null) {
                this.owner.service.getAuthToken(this.accountName, this.authType, this.owner.getCallback());
            } else {
                Log.e(this.owner.tag, "Time out, mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void handleProgress(Integer... paramArrayOfInteger) {
    }

    @Override
    protected Integer doInBackground(Void... paramArrayOfVoid) {
        return fetchWithRetry(paramArrayOfVoid);
    }

    @Override
    protected void onPostExecute(Integer paramInteger) {
        dispatchResult(paramInteger);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... paramArrayOfInteger) {
        handleProgress(paramArrayOfInteger);
    }
}
