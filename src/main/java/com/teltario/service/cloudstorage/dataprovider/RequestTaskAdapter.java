/*
 * Forwards login results from the account helper base class to the owning DataProviderHandler's
 * checkAutoAuthToken, passing the bundle unchanged.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.Context;
import android.os.Bundle;

import com.teltario.service.cloudstorage.dataprovider.util.AsusAccountHelper;

class RequestTaskAdapter extends AsusAccountHelper {
    final DataProviderHandler owner;

    public RequestTaskAdapter(DataProviderHandler owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    protected void onLoginResult(Bundle bundle) {
        owner.checkAutoAuthToken(bundle);
    }
}
