package com.teltario.filemanager.activity;

import com.teltario.filemanager.R;
import com.teltario.stub.PhotoApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The photo cloud (type 8) in the file manager: its top level lists the albums, an album opens
 * with its media, and pastes go through the service (downloads and uploads to the download
 * manager, a copy into another album to the photo cloud's handler) against the local photo API
 * server; the list shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCloudPasteTest extends CloudHarness {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PhotoApiServer server;
    private Map<String, String> trust;
    private File cloud;

    @Before
    public void setUp() throws Exception {
        cloud = folder.getRoot();
        server = new PhotoApiServer(cloud, "tok", 1L << 30);
        System.setProperty("aucloud.api.server", server.host());
        trust = server.trustStore();
        new File(cloud, "Trip").mkdir();
        Files.write(new File(cloud, "Trip/beach.jpg").toPath(), "jpeg".getBytes());
        new File(cloud, "Pets").mkdir();
        addAccount("user", "com.teltario.account.aucloud", "com.teltario.service.authentication.auc",
                "{\"access_token\":\"tok\"}");
        openCloud("user");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        PhotoApiServer.restore(trust);
    }

    @Test
    public void downloadsAndUploadsThroughTheFileList() throws Exception {
        assertEquals(Arrays.asList("Pets/", "Trip/"), names());
        click("Trip/");
        assertEquals(Arrays.asList("beach.jpg"), names());
        act(R.id.copy_to_action, "beach.jpg");
        File local = new File(storage, "Download");
        local.mkdirs();
        open(local);
        paste();
        assertEquals("jpeg", new String(Files.readAllBytes(new File(local, "beach.jpg").toPath())));
        assertEquals(Arrays.asList("beach.jpg"), names());

        // an upload becomes the user's media (the top of the server's folder), in no album
        Files.write(new File(local, "up.jpg").toPath(), "local".getBytes());
        open(local);
        act(R.id.copy_to_action, "up.jpg");
        openCloud("user");
        paste();
        assertArrayEquals("local".getBytes(), Files.readAllBytes(new File(cloud, "up.jpg").toPath()));
        assertEquals(Arrays.asList("Pets/", "Trip/"), names());
    }

    @Test
    public void copiesMediaIntoAnotherAlbum() throws Exception {
        click("Trip/");
        act(R.id.copy_to_action, "beach.jpg");
        openCloud("user");
        click("Pets/");
        paste();
        assertEquals(Arrays.asList("beach.jpg"), names());
        assertTrue(new File(cloud, "Pets/beach.jpg").exists() && new File(cloud, "Trip/beach.jpg").exists());
    }
}
