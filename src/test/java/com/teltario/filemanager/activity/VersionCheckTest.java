/*
 * Checks how the start reacts to the installed version of the cloud service package. It uses
 * Robolectric's package manager shadow to add the system feature that marks the service and to
 * install the package at a chosen versionCode. checkVersion is probed directly for each case. The
 * launch and checkServiceVersion are checked for the dialog they show and for the store intent
 * that its positive button starts. installService removes the package before each install, so a
 * test can switch versions.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.teltario.azs.client.versioncheck.VersionChecker;
import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start compares the cloud service's version with the client's and offers the store. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /**
     * The service package's name, used both to install the package and to build its expected store
     * URI.
     */
    private static final String SERVICE = "com.teltario.server.azs";

    private static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** The device's system feature that tells it carries the service. */
    private static void addServiceFeature() {
        // Registers the named system feature; checkVersion answers differently with and without
        // it.
        FeatureInfo feature = new FeatureInfo();
        feature.name = "asus.software.azs";
        packageManager().addSystemAvailableFeature(feature);
    }

    /** Installs the service package with versionCode; 0 removes it. */
    private static void installService(int versionCode) {
        // Removing the package first lets each call replace the version instead of adding a second
        // entry; a versionCode of 0 or less leaves the package absent.
        packageManager().removePackage(SERVICE);
        if (versionCode > 0) {
            PackageInfo info = new PackageInfo();
            info.packageName = SERVICE;
            info.versionCode = versionCode;
            packageManager().installPackage(info);
        }
    }

    @Test
    public void startWithOldServiceShowsUpdateDialogAndOkOpensStore() throws Exception {
        addServiceFeature();
        // 1999 is the version that checkVersion answers 4 for in the table below; with it, the
        // start shows the update-needed dialog.
        installService(1999);
        Activity activity = Launcher.launch(Environment.getExternalStorageDirectory());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update needed", shadowOf(dialog).getTitle().toString());
        assertEquals("The cloud service is too old for File Manager. Update the service from the store?",
                ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click posts work to the main looper; running that work records the store
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store URI names the service's package, not the app's.
        assertEquals("market://details?id=" + SERVICE, store.getDataString());
    }

    @Test
    public void checkVersionAnswersPerServiceVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // Without the feature, checkVersion answers 5; with the feature but no package installed,
        // it answers 0.
        assertEquals(5, VersionChecker.checkVersion(context));
        addServiceFeature();
        assertEquals(0, VersionChecker.checkVersion(context));
        // Pairs of installed versionCode and expected answer. Each installService call replaces
        // the previous package, and the assertion message names the version when a pair fails.
        int[][] answers = {{2100, 1}, {2105, 2}, {3005, 3}, {1999, 4}};
        for (int[] answer : answers) {
            installService(answer[0]);
            assertEquals("version " + answer[0], answer[1], VersionChecker.checkVersion(context));
        }
    }

    @Test
    public void tooOldClientOpensItsOwnStorePageAndCompatibleServiceShowsNoDialog() throws Exception {
        addServiceFeature();
        // 2100 answers 1 in the table, and with it the launch shows no dialog.
        installService(2100);
        Activity activity = Launcher.launch(Environment.getExternalStorageDirectory());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Moving to 3005, which answers 3, and calling checkServiceVersion directly shows the
        // dialog that asks to update File Manager itself.
        installService(3005);
        ((FileManagerActivity) activity).checkServiceVersion();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This version of File Manager is too old for the cloud service. Update File Manager from the store?",
                ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This time the store URI names the app's own package.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
