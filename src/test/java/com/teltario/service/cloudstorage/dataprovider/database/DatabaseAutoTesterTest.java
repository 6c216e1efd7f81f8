package com.teltario.service.cloudstorage.dataprovider.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The data provider's self-test (request 11001) runs its checks of the sync rules (pages of
 * folders and files, accounts, thumbnails, first fetch) against DataBaseProvider and shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAutoTesterTest {

    @Test
    public void everyCheckOfTheSelfTestSucceeds() throws Exception {
        new DatabaseAutoTester(RuntimeEnvironment.getApplication()).runAllTests();

        String results = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(results, results.contains("Successed: updateOnePageFiles"));
        assertTrue(results, results.contains("Successed: insertFilesFromFirstFetch"));
        assertFalse(results, results.contains("Failed"));
    }
}
