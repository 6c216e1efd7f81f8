/*
 * Drives CloudStorageService with storage-type-6 requests against a HomeCloudServer rooted at a
 * temporary folder. In setUp, system properties point the home-cloud, LAN broadcast and account
 * lookups at that server, and Wi-Fi is marked as connected. Each test first lists devices with
 * code 21, then sends device jobs for "box1" and checks reply codes and the folder on disk, where
 * the device shows the folder's root as MySyncFolder. Replies go through a static handler into a
 * static list that ask drains. setUp clears the RemoteRequestHandler singleton by reflection
 * before it builds the service, and tearDown ends the session with code 23 before stopping the
 * server.
 */
package com.teltario.service.cloudstorage.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.HomeCloudServer;
import com.teltario.stub.TunnelServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The home cloud handler (type 6) answers Messenger requests from a device (HomeCloudServer) that
 * it finds on the LAN; the requests go, with the client's codes, through CloudStorageService bound
 * by its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteRequestHandlerTest {
    /**
     * Static, so it is shared by every test in the class; setUp and each ask clear it, so no reply
     * reaches a later test.
     */
    private static final List<Message> replies = new ArrayList<>();
    private static final Handler replyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    };

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HomeCloudServer server;
    private Messenger service;
    private String appToken;

    @Before
    public void setUp() throws Exception {
        // The server takes the cus id, the device ticket, the device id, the device name and a
        // code; "box1" and "Living room" are what the device list must return.
        server = new HomeCloudServer(folder.getRoot(), "cus1", "ticket1", "box1", "Living room", "code1");
        System.setProperty("homecloud.server", server.url());
        // Discovery broadcasts go to the loopback address, where the local server runs.
        System.setProperty("homecloud.lan.broadcast", "127.0.0.1");
        // the device also answers the web-storage calls (folders, create, rename, remove)
        System.setProperty("account.server", server.url());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is marked as connected for every test; the tunnel test overrides this with Wi-Fi
        // down and mobile up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the account's token, as its sign-in makes it: service area, cus id, device id, device
        // ticket, user ticket, no relay servers, the password's hash and the SSO flag
        appToken = server.url() + "@@cus1@@phone1@@ticket1@@uticket@@0@@0@@0@@pwhash@@1";
        replies.clear();
        // The manager is set up with the application before the service exists; the session test
        // later checks that it is no longer ready after code 23.
        HomeCloudManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        // the handler is a singleton: a cloud service made by an earlier test keeps it with that
        // service's reply handler, so this test's service makes its own
        java.lang.reflect.Field instance = RemoteRequestHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.teltario.service.cloudstorage.CloudStorageService");
        service = new Messenger(Robolectric.buildService(CloudStorageService.class, intent).create().get().onBind(intent));
    }

    @After
    public void tearDown() throws Exception {
        // Code 23 ends the session. With count 0, ask only idles once and returns null, so
        // teardown does not wait for a reply.
        ask(23, request(null), 0);
        server.stop();
    }

    private MsgObj request(String deviceId, FileObj... files) {
        // Storage type 6 with the cus id, the current appToken and an optional device id; null is
        // used for account-level codes such as 21, 23 and 25. When files are given, the first one
        // becomes the path and all of them form the file list, as create, rename and delete read
        // them.
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(6, "cus1", appToken, deviceId));
        if (files.length > 0) {
            msg.setFileObjPath(files[0]);
            msg.setFileObjs(files);
        }
        return msg;
    }

    /** Sends a request and gives its reply (none when count is 0). */
    private Message ask(int what, MsgObj msg, int count) throws Exception {
        Message request = Message.obtain(null, what, msg);
        request.replyTo = new Messenger(replyHandler);
        service.send(request);
        // Waits up to 20 seconds. The do-while idles the looper at least once, even when no reply
        // is expected.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (replies.size() < count && System.currentTimeMillis() < end);
        // Returns the count-th reply without asserting the count; if fewer replies came,
        // replies.get throws IndexOutOfBoundsException.
        Message last = count == 0 ? null : replies.get(count - 1);
        replies.clear();
        return last;
    }

    @Test
    public void listsDevicesCountsConnectionsAndEndsTheSession() throws Exception {
        // Code 21 is answered with 120, listing the one device with its id and name.
        Message listed = ask(21, request(null), 1);
        assertEquals(120, listed.what);
        MsgObj.StorageObj[] devices = ((MsgObj) listed.obj).getStorageObjs();
        assertEquals(1, ((MsgObj) listed.obj).getResultCode());
        assertEquals(1, devices.length);
        assertEquals("box1", devices[0].getDeviceId());
        assertEquals("Living room", devices[0].getStorageName());

        // Code 25 is answered with 125 and result 1.
        Message counted = ask(25, request(null), 1);
        assertEquals(125, counted.what);
        assertEquals(1, ((MsgObj) counted.obj).getResultCode());

        ask(23, request(null), 0);
        assertTrue(!HomeCloudManager.getInstance().isReady());
    }

    @Test
    public void aWrongTicketIsAnAuthenticationError() throws Exception {
        // The field is changed before request builds the message, so this request carries the
        // stale ticket and gets result -1 with error 2.
        appToken = server.url() + "@@cus1@@phone1@@stale@@uticket@@0@@0@@0@@pwhash@@1";
        Message refused = ask(21, request(null), 1);
        assertEquals(-1, ((MsgObj) refused.obj).getResultCode());
        assertEquals(2, ((MsgObj) refused.obj).getErrorCode());
    }

    @Test
    public void searchesTheDeviceByName() throws Exception {
        File photos = folder.newFolder("Photos");
        // Only beach.jpg contains the keyword "beach", so exactly one hit is expected.
        Files.write(new File(photos, "beach.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(photos, "notes.txt").toPath(), "x".getBytes());
        // Listing devices comes first in every device test, so the requests below can name "box1".
        ask(21, request(null), 1);

        MsgObj search = request("box1", new FileObj("", "/", true, 0, 0, "DWR", false));
        // The search scope is the device root, addressed by the server's id for the temporary
        // folder.
        search.getFileObjPath().setFileId(server.idOf(folder.getRoot()));
        search.setKeyword("beach");
        Message found = ask(20, search, 1);
        assertEquals(115, found.what);
        assertEquals("error " + ((MsgObj) found.obj).getErrorCode(), 1, ((MsgObj) found.obj).getResultCode());
        FileObj[] hits = ((MsgObj) found.obj).getFileObjs();
        assertEquals(1, hits.length);
        assertEquals("beach.jpg", hits[0].getFileName());
        assertEquals(server.idOf(new File(photos, "beach.jpg")), hits[0].getFileId());
    }

    @Test
    public void copiesAndMovesFilesOnTheDevice() throws Exception {
        File docs = folder.newFolder("Docs");
        File backup = folder.newFolder("Backup");
        Files.write(new File(docs, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(docs, "b.txt").toPath(), "b".getBytes());
        ask(21, request(null), 1);
        // The parent path "/MySyncFolder" is the name under which the device shows the temporary
        // folder's root.
        FileObj dest = new FileObj("Backup", "/MySyncFolder", true, 0, 0, "DWR", false);
        dest.setFileId(server.idOf(backup));

        FileObj a = new FileObj("a.txt", "/MySyncFolder/Docs", false, 1, 0, "-WR", false);
        a.setFileId(server.idOf(new File(docs, "a.txt")));
        MsgObj copy = request("box1", a);
        copy.setDstFileObj(dest);
        // Copy type "0" leaves the source in place, and "1" removes it; the checks after the two
        // requests show both outcomes on disk.
        copy.setCopyType("0");
        assertEquals(1, ((MsgObj) ask(14, copy, 1).obj).getResultCode());
        FileObj b = new FileObj("b.txt", "/MySyncFolder/Docs", false, 1, 0, "-WR", false);
        b.setFileId(server.idOf(new File(docs, "b.txt")));
        MsgObj move = request("box1", b);
        move.setDstFileObj(dest);
        move.setCopyType("1");
        assertEquals(1, ((MsgObj) ask(14, move, 1).obj).getResultCode());

        assertTrue(new File(docs, "a.txt").exists() && new File(backup, "a.txt").exists());
        assertTrue(!new File(docs, "b.txt").exists() && new File(backup, "b.txt").exists());
    }

    /** A folder of more than a page of files, and an empty one, are copied whole. */
    @Test
    public void copiesFoldersOnTheDevice() throws Exception {
        File many = folder.newFolder("Many");
        // 201 files, more than a page of listing, so copying the folder must page through the
        // source.
        for (int i = 0; i < 201; i++) {
            Files.write(new File(many, i + ".txt").toPath(), "x".getBytes());
        }
        File empty = folder.newFolder("Empty");
        File backup = folder.newFolder("Backup");
        ask(21, request(null), 1);
        FileObj dest = new FileObj("Backup", "/MySyncFolder", true, 0, 0, "DWR", false);
        dest.setFileId(server.idOf(backup));

        // Each folder is copied in its own request; the empty one must still arrive as an empty
        // directory.
        for (File source : new File[] {many, empty}) {
            FileObj dir = new FileObj(source.getName(), "/MySyncFolder", true, 0, 0, "DWR", false);
            dir.setFileId(server.idOf(source));
            MsgObj copy = request("box1", dir);
            copy.setDstFileObj(dest);
            copy.setCopyType("0");
            MsgObj copied = (MsgObj) ask(14, copy, 1).obj;
            assertEquals("error " + copied.getErrorCode(), 1, copied.getResultCode());
        }
        assertEquals(201, new File(backup, "Many").list().length);
        assertEquals(0, new File(backup, "Empty").list().length);
    }

    @Test
    public void opensTheDeviceAndListsAFolder() throws Exception {
        File docs = folder.newFolder("Docs");
        Files.write(new File(folder.getRoot(), "a.txt").toPath(), "abc".getBytes());
        ask(21, request(null), 1);

        // Code 8 on "/" lists the device roots with reply 104. The first root is MySyncFolder,
        // whose id is the temporary folder's id.
        Message top = ask(8, request("box1", new FileObj("", "/", true, 0, 0, "DWR", false)), 1);
        assertEquals(104, top.what);
        FileObj[] roots = ((MsgObj) top.obj).getFileObjs();
        assertEquals("MySyncFolder", roots[0].getFileName());
        assertEquals(server.idOf(folder.getRoot()), roots[0].getFileId());

        // Listing that root gives one end page: the folder Docs, then a.txt, whose size is 3 from
        // "abc".
        Message listed = ask(8, request("box1", roots[0]), 1);
        assertEquals("error " + ((MsgObj) listed.obj).getErrorCode(), 1, ((MsgObj) listed.obj).getResultCode());
        assertTrue(((MsgObj) listed.obj).isEndPage());
        FileObj[] files = ((MsgObj) listed.obj).getFileObjs();
        assertEquals(2, files.length);
        assertEquals("Docs", files[0].getFileName());
        assertTrue(files[0].getIsDirectory());
        assertEquals(server.idOf(docs), files[0].getFileId());
        assertEquals("a.txt", files[1].getFileName());
        assertEquals(3, (long) files[1].getFileSize());
    }

    @Test
    public void createsRenamesAndDeletesOnTheDevice() throws Exception {
        File docs = folder.newFolder("Docs");
        File old = new File(docs, "old.txt");
        Files.write(old.toPath(), "x".getBytes());
        ask(21, request(null), 1);
        FileObj parent = new FileObj("Docs", "/MySyncFolder", true, 0, 0, "DWR", false);
        parent.setFileId(server.idOf(docs));

        MsgObj create = request("box1", parent);
        // For a create, the path is the parent folder and the file list holds the new directory;
        // the reply returns the new folder's id.
        create.setFileObjs(new FileObj[] {new FileObj("New", "/MySyncFolder/Docs", true, 0, 0, "DWR", false)});
        Message created = ask(16, create, 1);
        assertEquals(111, created.what);
        assertEquals("error " + ((MsgObj) created.obj).getErrorCode(), 1, ((MsgObj) created.obj).getResultCode());
        assertTrue(new File(docs, "New").isDirectory());
        assertEquals(server.idOf(new File(docs, "New")), ((MsgObj) created.obj).getFileObjs()[0].getFileId());

        FileObj file = new FileObj("old.txt", "/MySyncFolder/Docs", false, 1, 0, "-WR", false);
        file.setFileId(server.idOf(old));
        MsgObj rename = request("box1", file);
        // For a rename, the path is the existing file and the file list holds the new name; the
        // reply is 113.
        rename.setFileObjs(new FileObj[] {new FileObj("new.txt", "/MySyncFolder/Docs", false, 1, 0, "-WR", false)});
        Message renamed = ask(18, rename, 1);
        assertEquals(113, renamed.what);
        assertEquals(1, ((MsgObj) renamed.obj).getResultCode());
        assertTrue(!old.exists() && new File(docs, "new.txt").exists());

        FileObj made = new FileObj("New", "/MySyncFolder/Docs", true, 0, 0, "DWR", false);
        made.setFileId(server.idOf(new File(docs, "New")));
        FileObj gone = new FileObj("new.txt", "/MySyncFolder/Docs", false, 1, 0, "-WR", false);
        // This keeps the id that old.txt had before the rename, and the delete below still removes
        // the renamed file with it.
        gone.setFileId(file.getFileId());
        // Deletes two entries in one request, the new folder and the renamed file, leaving Docs
        // empty.
        Message deleted = ask(17, request("box1", made, gone), 1);
        assertEquals(112, deleted.what);
        assertEquals(1, ((MsgObj) deleted.obj).getResultCode());
        assertEquals(0, docs.list().length);

        // a folder that is gone already fails a delete of two, and the file after it is removed
        File last = new File(docs, "last.txt");
        Files.write(last.toPath(), "z".getBytes());
        FileObj lastFile = new FileObj("last.txt", "/MySyncFolder/Docs", false, 1, 0, "-WR", false);
        lastFile.setFileId(server.idOf(last));
        // made was deleted above, so this two-entry delete returns -1, yet the entry after the
        // failing one is still processed.
        assertEquals(-1, ((MsgObj) ask(17, request("box1", made, lastFile), 1).obj).getResultCode());
        assertTrue(!last.exists());

        // a name taken already is refused with the server's error
        File taken = new File(docs, "taken.txt");
        Files.write(taken.toPath(), "x".getBytes());
        Files.write(new File(docs, "other.txt").toPath(), "y".getBytes());
        // Reuses the rename message, now pointing at taken.txt and asking for the name other.txt,
        // which already exists.
        file.setFileId(server.idOf(taken));
        rename.setFileObjPath(file);
        rename.setFileObjs(new FileObj[] {new FileObj("other.txt", "/MySyncFolder/Docs", false, 1, 0, "-WR", false)});
        assertEquals(-1, ((MsgObj) ask(18, rename, 1).obj).getResultCode());
    }

    @Test
    public void showsAFilesInfo() throws Exception {
        File docs = folder.newFolder("Docs");
        File a = new File(docs, "a.txt");
        Files.write(a.toPath(), "abcd".getBytes());
        ask(21, request(null), 1);

        FileObj file = new FileObj("a.txt", "/MySyncFolder/Docs", false, 0, 0, "-WR", false);
        file.setFileId(server.idOf(a));
        MsgObj msg = request("box1", file);
        msg.setFileObj(file);
        Message info = ask(10, msg, 1);
        assertEquals(106, info.what);
        assertEquals("error " + ((MsgObj) info.obj).getErrorCode(), 1, ((MsgObj) info.obj).getResultCode());
        FileObj shown = ((MsgObj) info.obj).getFileObj();
        assertEquals("a.txt", shown.getFileName());
        assertEquals(4, (long) shown.getFileSize());
        assertEquals(server.idOf(docs), shown.getParentId());
        // Modified time is compared in whole seconds: 1234567 ms becomes 1234000.
        assertEquals(a.lastModified() / 1000 * 1000, shown.getLastModified());
    }

    @Test
    public void sendsAPhotosThumbnail() throws Exception {
        // A 400 by 200 black JPEG; the thumbnail sent back must be 128 wide.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        File photo = new File(folder.getRoot(), "sea.jpg");
        javax.imageio.ImageIO.write(image, "jpg", photo);
        ask(21, request(null), 1);

        FileObj file = new FileObj("sea.jpg", "/MySyncFolder", false, photo.length(), 0, "-WR", false);
        file.setFileId(server.idOf(photo));
        MsgObj msg = request("box1", file);
        msg.setFileObj(file);
        Message thumb = ask(11, msg, 1);
        assertEquals(107, thumb.what);
        assertEquals("error " + ((MsgObj) thumb.obj).getErrorCode(), 1, ((MsgObj) thumb.obj).getResultCode());
        assertEquals(128, ((MsgObj) thumb.obj).getFileObj().getThumbnail().getWidth());

        // a photo that the device can't read is answered with an error, not with no thumbnail,
        // and the error replies leave the client's connections free for the next request
        File broken = new File(folder.getRoot(), "broken.jpg");
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        FileObj unreadable = new FileObj("broken.jpg", "/MySyncFolder", false, 3, 0, "-WR", false);
        unreadable.setFileId(server.idOf(broken));
        MsgObj refused = request("box1", unreadable);
        refused.setFileObj(unreadable);
        // Two failures in a row, followed by a good request that must still get result 1.
        for (int i = 0; i < 2; i++) {
            assertEquals(-1, ((MsgObj) ask(11, refused, 1).obj).getResultCode());
        }
        assertEquals(1, ((MsgObj) ask(11, msg, 1).obj).getResultCode());
    }

    @Test
    public void reachesTheDeviceThroughTheTunnelWithoutWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is down and mobile data is up, so the device can only be reached through the
        // tunnel path.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // the service's connection to the tunnel app hands its messenger to the client
        CloudStorageService.clientMessenger = new Messenger(
                Robolectric.buildService(TunnelServiceStandIn.class).create().get().onBind(null));
        Files.write(new File(folder.getRoot(), "far.txt").toPath(), "x".getBytes());
        ask(21, request(null), 1);

        MsgObj search = request("box1", new FileObj("", "/", true, 0, 0, "DWR", false));
        search.getFileObjPath().setFileId(server.idOf(folder.getRoot()));
        search.setKeyword("far");
        Message found = ask(20, search, 1);
        assertEquals("error " + ((MsgObj) found.obj).getErrorCode(), 1, ((MsgObj) found.obj).getResultCode());
        // The search returns far.txt with result 1, just as it does over Wi-Fi.
        assertEquals("far.txt", ((MsgObj) found.obj).getFileObjs()[0].getFileName());
    }
}
