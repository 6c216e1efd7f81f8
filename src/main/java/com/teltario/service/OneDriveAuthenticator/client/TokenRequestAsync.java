/*
 * Runs a token request on a worker thread and reports the outcome to registered observers on the
 * UI thread. doInBackground stores either the response or the thrown LiveAuthException, and
 * onPostExecute passes whichever is set to the observers.
 */
package com.teltario.service.OneDriveAuthenticator.client;

import android.os.AsyncTask;

class TokenRequestAsync extends AsyncTask<Void, Void, Void> {
	private final TokenRequest request;
	private final DefaultObservableOAuthRequest observerable;

	private OAuthResponse response;
	private LiveAuthException exception;

    public TokenRequestAsync(TokenRequest request) {
    	assert request != null;

		this.observerable = new DefaultObservableOAuthRequest();
		this.request = request;
	}

    public void addObserver(OAuthRequestObserver observer) {
    	this.observerable.addObserver(observer);
    }

	@Override
	protected Void doInBackground(Void... params) {
		try
		{
			// Only fields are set here, because AsyncTask calls onPostExecute, and so the
			// observers, on the UI thread.
			this.response = this.request.execute();
		}
		catch(LiveAuthException e)
		{
			this.exception = e;
		}

		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);

    	if(this.response != null)
    	{
    		this.observerable.notifyObservers(this.response);
    	}
    	else if(this.exception != null)
    	{
			this.observerable.notifyObservers(this.exception);
    	}
    	else
    	{
    		// Reached when execute returned null without throwing, so observers still get exactly
    		// one callback.
    		LiveAuthException exception = new LiveAuthException(
    				"An error occured on the client during the operation.");

    		this.observerable.notifyObservers(exception);
    	}
    }
}
