package com.teltario.filemanager.activity;

import com.teltario.service.cloudstorage.dropbox.DropBoxService;
import com.teltario.stub.DropboxApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Pastes to, from and within a Dropbox folder in the file manager: the service hands uploads and
 * downloads to the download manager and copies and moves to the Dropbox handler, against the local
 * Dropbox server; the list shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxPasteTest extends CloudHarness {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DropboxApiServer server;
    private File cloud;

    @Before
    public void setUp() throws Exception {
        cloud = folder.getRoot();
        server = new DropboxApiServer(cloud, "tok", "sec");
        System.setProperty("dropbox.api.server", server.url());
        resetHandler();
        Files.write(new File(cloud, "a.txt").toPath(), "hello".getBytes());
        new File(cloud, "Photos").mkdir();
        addAccount("user", "com.dropbox.android.account", "",
                "{\"ASUS_DROPBOX_TOKEN_KEY\":\"tok\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"sec\"}");
        openCloud("user");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetHandler();
    }

    /** The Dropbox handler is one per process and keeps the first reply handler it is given. */
    private static void resetHandler() throws Exception {
        clearStatics(DropBoxService.class, "instance");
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
