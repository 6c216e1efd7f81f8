package com.teltario.service.cloudstorage.dataprovider.util;

import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.helper.AccountCallbackStub;

import java.util.Map;

/**
 * Copies the result map into a Bundle and passes it to the helper.
 */
class LoginCallback extends AccountCallbackStub {
	final AsusAccountHelper outer;

	LoginCallback(AsusAccountHelper mouter) {
		this.outer = mouter;
	}

	@Override
	public void onResult(Map result) {
		Bundle mbundle = new Bundle();
		// Every entry is stored as its toString() form, so values lose their type, and a null
		// value throws here.
		for (Object key : result.keySet()) {
			mbundle.putString(key.toString(), result.get(key).toString());
		}
		outer.onLoginResult(mbundle);
	}
}
