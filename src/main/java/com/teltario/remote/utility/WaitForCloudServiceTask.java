package com.teltario.remote.utility;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.filemanager.activity.FileManagerActivity;

/**
 * Class used for waiting for cloud service binding
 * and send message at background thread.
 */
class WaitForCloudServiceTask extends AsyncTask<Void, Integer, Integer> {
	
	private Message message;
	
	WaitForCloudServiceTask(Message message){
        super();
		this.message = message;
	}

	/**
	 * Periodically checks whether cloud service is bound to
     * file manager or not, stopping as soon as it is.
     * Note: The timeout period is 20 checks, 100 ms apart.
	 */
	@Override
	protected Integer doInBackground(Void... arg0) {

		// The limit is 20 checks of 100 ms each, so the wait lasts about 2000 ms at most.
		int timeoutCounter = 0;

		while ((timeoutCounter < 20) &&
				(((FileManagerActivity)(FileManagerProvider.getInstance((Activity) null).getActivity())).getCloudServiceMessenger() == null)) {
			try {
                Thread.sleep(100L);
                timeoutCounter++;
                Log.d("RemoteFileUtility", "Waiting time = " + timeoutCounter * 100 + "ms");
            } catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

        // The result is unused, because onPostExecute looks up the messenger again itself.
        return null;
	}

	@Override
	protected void onPreExecute() {
	}

	/**
	 * After back ground task finished, this method will be called
	 * and send message to service if it is bound.
	 * @param result
	 */
	@Override
	protected void onPostExecute(Integer result) {
		
		try
		{
            // This runs on the UI thread and reads the messenger again, since it may have been
            // bound after the last check. It may also still be null after the timeout.
            Messenger messenger = ((FileManagerActivity)(FileManagerProvider.getInstance((Activity) null).getActivity())).getCloudServiceMessenger();
			if(messenger != null) {
				messenger.send(this.message);
			}else{
				Log.e("RemoteFileUtility", "Time out, cloudServiceMessenger is null");
			}
		}
		catch (RemoteException e){
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}

}
