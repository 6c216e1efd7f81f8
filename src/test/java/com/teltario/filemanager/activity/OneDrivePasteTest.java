package com.teltario.filemanager.activity;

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

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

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
        // the account as the OneDrive sign-in leaves it: its tokens as JSON under the token type
        addAccount("user", "com.teltario.account.skydriver", "com.teltario.service.authentication.sd",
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
        clearStatics(SkyDriveService.class, "instance");
    }

    @Test
    public void downloadsAndUploadsThroughTheFileList() throws Exception {
        downloadAndUpload(cloud);
    }

    @Test
    public void copiesAndMovesWithinTheCloud() throws Exception {
        copyAndMove(cloud);
        // a listed file stands under the folder that was opened
        assertEquals("/onedrive/Photos/a.txt", ((VFile) list.getListAdapter().getItem(0)).getPath());
    }
}
