package com.teltario.filemanager.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.VFile;
import com.teltario.service.cloudstorage.skydrive.SkyDriveService;
import com.teltario.stub.OneDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pastes to, from and within a OneDrive folder in the file manager: the service hands uploads and
 * downloads to the download manager's OneDrive provider and copies and moves to the OneDrive
 * handler, which address the listed files by their ids, against the local Live REST server; the
 * list shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDrivePasteTest extends CloudHarness {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private OneDriveServer server;
    private File cloud;

    @Before
    public void setUp() throws Exception {
        cloud = folder.getRoot();
        server = new OneDriveServer(cloud, "tok", 1000000);
        System.setProperty("live.api.server", server.url());
        resetHandler();
        Files.write(new File(cloud, "a.txt").toPath(), "hello".getBytes());
        new File(cloud, "Photos").mkdir();
        Application app = RuntimeEnvironment.getApplication();
        // the account as the OneDrive sign-in leaves it: its tokens as JSON under the token type
        Account account = new Account("user", "com.teltario.account.skydriver");
        shadowOf(AccountManager.get(app)).addAuthenticator(account.type);
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "com.teltario.service.authentication.sd",
                "{\"ASUS_SKYDRIVER_TOKEN\":\"tok\",\"ASUS_SKYDRIVER_REFRESH_TOKEN\":\"rtok\","
                + "\"ASUS_SKYDRIVER_EXPIRES_IN\":\"" + (System.currentTimeMillis() + 3600000) + "\"}");
        openCloud("user");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("live.api.server");
        resetHandler();
    }

    /** The OneDrive handler is one per process and keeps the first reply handler it is given. */
    private static void resetHandler() throws Exception {
        Field instance = SkyDriveService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void downloadsAndUploadsThroughTheFileList() throws Exception {
        assertEquals(Arrays.asList("Photos/", "a.txt"), names());
        act(R.id.copy_to_action, "a.txt");
        File local = new File(storage, "Download");
        local.mkdirs();
        open(local);
        paste();
        assertEquals("hello", new String(Files.readAllBytes(new File(local, "a.txt").toPath())));
        assertEquals(Arrays.asList("a.txt"), names());

        Files.write(new File(local, "b.txt").toPath(), "local".getBytes());
        open(local);
        act(R.id.copy_to_action, "b.txt");
        openCloud("user");
        click("Photos/");
        paste();
        assertEquals("local", new String(Files.readAllBytes(new File(cloud, "Photos/b.txt").toPath())));
        assertEquals(Arrays.asList("b.txt"), names());
    }

    @Test
    public void copiesAndMovesWithinTheCloud() throws Exception {
        new File(cloud, "Docs").mkdir();
        Files.write(new File(cloud, "Docs/c.txt").toPath(), "c".getBytes());
        act(R.id.copy_to_action, "a.txt");
        click("Photos/");
        paste();
        assertEquals(Arrays.asList("a.txt"), names());
        // a listed file stands under the folder that was opened
        assertEquals("/onedrive/Photos/a.txt", ((VFile) list.getListAdapter().getItem(0)).getPath());
        assertTrue(new File(cloud, "a.txt").exists() && new File(cloud, "Photos/a.txt").exists());

        openCloud("user");
        click("Docs/");
        act(R.id.move_to_action, "c.txt");
        openCloud("user");
        click("Photos/");
        paste();
        assertEquals(Arrays.asList("a.txt", "c.txt"), names());
        assertFalse(new File(cloud, "Docs/c.txt").exists());
    }
}
