/*
 * Forwards each message delivered on the given looper's thread to the provider's onMessage,
 * passing its what code and obj payload unchanged.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ProviderHandler extends Handler {
    final DataBaseProvider provider;

    ProviderHandler(DataBaseProvider provider, Looper looper) {
        super(looper);
        this.provider = provider;
    }

    @Override
    public void handleMessage(Message msg) {
        this.provider.onMessage(msg.what, msg.obj);
    }
}
