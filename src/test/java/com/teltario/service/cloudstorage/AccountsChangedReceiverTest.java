package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A change of the device's accounts starts the cloud service to bring its database up to date. */
@RunWith(RobolectricTestRunner.class)
public class AccountsChangedReceiverTest {

    @Test
    public void accountChangeStartsTheServiceAndOtherActionsDoNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent changed = new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        // As the system does with a broadcast: to each receiver that the manifest declares for it.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(changed, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, changed);
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("android.intent.action.UPADTE_ACCOUNTS", started.getAction());
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
        assertEquals("com.teltario.service.cloudstorage.CloudStorageService", started.getComponent().getClassName());

        new AccountsChangedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
