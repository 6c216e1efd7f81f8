package com.teltario.filemanager.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.teltario.service.cloudstorage.googleDrive.GoogleDriveService;
import com.teltario.stub.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pastes to, from and within a Google Drive folder in the file manager: Drive knows files by id,
 * so the ids of the listed files go with each request; the service hands uploads and downloads to
 * the download manager and copies and moves to the Drive handler, against the local Drive server;
 * the list shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDrivePasteTest extends CloudHarness {
    private static final String ACCOUNT = "user@gmail.com";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DriveServer server;
    private File cloud;

    @Before
    public void setUp() throws Exception {
        cloud = folder.getRoot();
        server = new DriveServer(cloud, ACCOUNT);
        server.consent();
        System.setProperty("googleapis.server", server.url());
        resetHandler();
        Files.write(new File(cloud, "a.txt").toPath(), "hello".getBytes());
        new File(cloud, "Photos").mkdir();
        // Google's authenticator (another app on the device) and its account; the Play Store
        // is on the device (without it the drawer doesn't open Drive)
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        openCloud(ACCOUNT);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("googleapis.server");
        resetHandler();
    }

    /** The Drive handler is one per process and keeps the first reply handler it is given. */
    private static void resetHandler() throws Exception {
        clearStatics(GoogleDriveService.class, "instance", "clientMessenger");
    }

    @Test
    public void downloadsAndUploadsThroughTheFileList() throws Exception {
        downloadAndUpload(cloud);
        // b.txt again: Drive keeps a second file of the title
        upload("Photos/", "b.txt");
        assertEquals(Arrays.asList("b.txt", "b.txt"), names());
    }

    @Test
    public void copiesAndMovesWithinTheCloud() throws Exception {
        copyAndMove(cloud);
    }
}
