/*
 * Single-method listener receiving an Android Intent; unlike its neighbours it does not extend
 * ErrorCallback.
 */
package com.teltario.lite.facebook.callback;

import android.content.Intent;

public interface IntentCallback
{
	void handleIntent(Intent intent);
}
