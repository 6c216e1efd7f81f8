package com.teltario.filemanager.activity;

import android.app.Application;

import com.teltario.service.asuscloud.client.AwsLogin;
import com.teltario.stub.WebStorageServer;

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

/**
 * Pastes to, from and within a web-storage folder (type 5) in the file manager: the service hands
 * uploads and downloads to the download manager and copies and moves to the web storage's
 * handler, against the local web-storage server; the list shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class WebStoragePasteTest extends CloudHarness {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private WebStorageServer server;
    private File cloud;

    @Before
    public void setUp() throws Exception {
        server = new WebStorageServer(folder.getRoot());
        server.addUser("mia@example.com", "Secret1");
        System.setProperty("account.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        // the account as the web storage's sign-in leaves it, with its token JSON
        String token = new AwsLogin(app).authenticate("mia@example.com", "Secret1")
                .getString("com.teltario.asusservice.aws");
        cloud = server.folderOf("mia@example.com");
        Files.write(new File(cloud, "a.txt").toPath(), "hello".getBytes());
        new File(cloud, "Photos").mkdir();
        addAccount("mia@example.com", "com.teltario.account.asusservice", "com.teltario.asusservice.aws",
                token);
        openCloud("mia@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("account.server");
    }

    @Test
    public void downloadsAndUploadsThroughTheFileList() throws Exception {
        downloadAndUpload(cloud);
        // two files at once, the second larger: the paste ends with both
        new File(cloud, "Docs").mkdir();
        Files.write(new File(storage, "Download/c.bin").toPath(), new byte[4 << 20]);
        upload("Docs/", "a.txt", "c.bin");
        assertEquals(Arrays.asList("a.txt", "c.bin"), names());
    }

    @Test
    public void copiesAndMovesWithinTheCloud() throws Exception {
        copyAndMove(cloud);
    }
}
