/*
 * A bound service through which the system reaches YandexAccountAuthenticator. onCreate builds the
 * authenticator, and onBind returns that authenticator's binder, so onCreate must run before
 * onBind.
 */
package com.teltario.service.yandex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class YandexAuthenticatorService extends Service {
    private YandexAccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override public void onCreate() {
        authenticator = new YandexAccountAuthenticator(this);
    }
}
