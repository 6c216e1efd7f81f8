package com.teltario.filemanager.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.teltario.service.cloudstorage.yandex.YandexDiskService;
import com.teltario.stub.WebDavServer;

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

import static org.robolectric.Shadows.shadowOf;

/**
 * Pastes to, from and within a Yandex Disk folder in the file manager: the service hands uploads
 * and downloads to the download manager and copies and moves to the Yandex Disk handler, against
 * the local WebDAV server; the list shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class YandexPasteTest extends CloudHarness {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private WebDavServer server;
    private File cloud;

    @Before
    public void setUp() throws Exception {
        cloud = folder.getRoot();
        server = new WebDavServer(cloud, "secret");
        System.setProperty("yandex.webdav.server", server.url());
        resetHandler();
        Files.write(new File(cloud, "a.txt").toPath(), "hello".getBytes());
        new File(cloud, "Photos").mkdir();
        Application app = RuntimeEnvironment.getApplication();
        // as the Yandex sign-in leaves it: one account "Yandex", the token as JSON
        Account account = new Account("Yandex", "com.teltario.account.ydcloud");
        shadowOf(AccountManager.get(app)).addAuthenticator(account.type);
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.teltario.service.authentication.yd",
                "{\"token\":\"secret\",\"token_type\":\"bearer\",\"expireDate\":\"31536000\"}");
        openCloud("Yandex");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("yandex.webdav.server");
        resetHandler();
    }

    /** The Yandex Disk handler is one per process and keeps the first reply handler it is given. */
    private static void resetHandler() throws Exception {
        clearStatics(YandexDiskService.class, "mInstance");
    }

    @Test
    public void downloadsAndUploadsThroughTheFileList() throws Exception {
        downloadAndUpload(cloud);
    }

    @Test
    public void copiesAndMovesWithinTheCloud() throws Exception {
        copyAndMove(cloud);
    }
}
