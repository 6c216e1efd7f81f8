/*
 * Starts each intent it is handed from the owner's activity; if no activity can handle the intent,
 * startActivity throws ActivityNotFoundException.
 */
package com.teltario.lite.facebook;

import android.content.Intent;

class IntentCallbackImpl implements com.teltario.lite.facebook.callback.IntentCallback {

    final FacebookShare owner;

    IntentCallbackImpl(FacebookShare owner) {
        this.owner = owner;
    }

    @Override
    public void handleIntent(Intent intent) {
        owner.activity.startActivity(intent);
    }
}
