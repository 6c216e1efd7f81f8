/*
 * Runs one registration off the main thread. doInBackground sends the fragment's accountId,
 * password and countryCode through AAEAuthenticator, and onPostExecute hands the result bundle to
 * handleRegisterResult on the main thread. Those fields must be set before execute(), and a
 * cancelled task does not reach onPostExecute.
 */
package com.teltario.service.asuscloud.client;

import android.os.AsyncTask;
import android.os.Bundle;

import com.teltario.service.asuscloud.AAEAuthenticator;

public class RegisterTask extends AsyncTask<Void, Integer, Bundle> {
    final RegisterFragment fragment;

    public RegisterTask(RegisterFragment registerFragment) {
        fragment = registerFragment;
    }

    protected Bundle registerAccount(Void... args) {
        AAEAuthenticator ascClient = new AAEAuthenticator(fragment.context);
        return ascClient.AAERegiste(fragment.accountId, fragment.password, fragment.countryCode);
    }

    protected void deliverResult(Bundle results) {
        fragment.handleRegisterResult(results);
    }

    @Override
    protected Bundle doInBackground(Void[] params) {
        return registerAccount(params);
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        deliverResult(bundle);
    }
}
