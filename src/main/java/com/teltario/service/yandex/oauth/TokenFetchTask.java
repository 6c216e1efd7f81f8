/*
 * Turns the decoded redirect parameters into a JSON string on a background thread and delivers it
 * through the dialog's callback. doInBackground copies access_token, token_type and expires_in
 * into the keys token, token_type and expireDate. onPostExecute runs on the main thread and calls
 * onError for a null result, or onToken followed by dismissing the dialog.
 */
package com.teltario.service.yandex.oauth;

import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

class TokenFetchTask extends AsyncTask<Void, Void, String> {
    final OAuthWebViewClient client;
    final Bundle tokenBundle;

    TokenFetchTask(OAuthWebViewClient client, Bundle tokenBundle) {
        super();
        this.client = client;
        this.tokenBundle = tokenBundle;
    }

    @Override
    protected String doInBackground(Void... hack) {
        JSONObject json = new JSONObject();
        String accessToken = tokenBundle.getString("access_token", null);

        try {
            json.put("token", accessToken);
            json.put("token_type", tokenBundle.getString("token_type", null));
            json.put("expireDate", tokenBundle.getString("expires_in", null));
            // Only access_token decides success: with access_token=abc the result is JSON whose
            // token key is "abc"; without it the result is null whatever else is present.
            if (accessToken != null)
                return json.toString();
            else
                return null;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // With no callback the result is dropped and the dialog stays open.
        if ((client.dialog.callback != null)) {
            if (result == null)
                client.dialog.callback.onError(result);
            else {
                client.dialog.callback.onToken(result);
                // Dismissing after onToken runs OAuthDialog.onDismiss, which destroys the WebView.
                client.dialog.dismiss();
            }
        }
    }
}
