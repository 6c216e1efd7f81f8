/*
 * Variant for the CN SKU that reads consent from the stored data-collection agreement instead of
 * DataCollectionConsent. When f runs, if storage is agreed and data collection is still undecided,
 * the system-settings agreement is copied into the stored agreement and the analytics state is
 * refreshed.
 */
package com.teltario.filemanager.ga;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;

import util.DeviceUtils;
import util.UserAgreements;

public class DataCollectionEnablerCn extends DataCollectionEnabler {

    private void initializeConsent() {
        Application app = getApplication();

        // After agree or disagree the item counts as decided, so this copy from system settings
        // happens at most once per stored decision.
        if (UserAgreements.isAgreed(app, UserAgreements.Item.STORAGE)
                && !UserAgreements.isDecided(app, UserAgreements.Item.DATA_COLLECTION)) {
            boolean userAgree = UserAgreements.isAgreedInSystemSettings(app);
            Log.v("DataCollectionEnablerCn",
                    "initialize data collection agreement from system settings: " + userAgree);
            if (userAgree) {
                UserAgreements.agree(app, UserAgreements.Item.DATA_COLLECTION);
            } else {
                UserAgreements.disagree(app, UserAgreements.Item.DATA_COLLECTION);
            }
            // Recomputes the allowed state from the agreement just written and updates Firebase if
            // it changed.
            refreshState(app);
        }
    }

    @Override
    public void f(LifecycleOwner owner) {
        super.f(owner);
        initializeConsent();
    }

    @Override
    protected boolean isDataCollectionAllowed(Context context) {
        return UserAgreements.isAgreed(context, UserAgreements.Item.DATA_COLLECTION)
                && !DeviceUtils.isAnalyticsBlocked();
    }
}
