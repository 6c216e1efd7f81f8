/*
 * Runs the transfer manager singleton through a OneDrive download and upload against a local stub
 * server that serves a temp folder. setUp starts the stub, points a system property at it,
 * registers a device account, and gives the manager a main-looper handler that puts every reply
 * into a shared static list. send hands a request to the manager's download or upload entry. It
 * then pumps the main looper and drains that list into a list of statuses until a final status
 * arrives. Each test then compares the bytes on both sides.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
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
import java.util.ArrayList;
import java.util.List;

/**
 * The download/upload manager moves files to and from OneDrive (type 4) through the SkyDrive
 * provider against the Live REST server, and reports progress (status 2) and the end (status 1).
 */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveTransferTest {
    /**
     * Static, so it outlives each test; setUp clears it before each run. Only the reply handler
     * adds to it, and only send drains it.
     */
    private static final List<MsgObj> replies = new ArrayList<>();

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private OneDriveServer server;
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()));

    @Before
    public void setUp() throws Exception {
        // The stub is rooted at the temp folder "cloud" and built with the same token string that
        // request puts into the storage token JSON.
        server = new OneDriveServer(folder.newFolder("cloud"), "tok", 100000000);
        // tearDown clears this property so the address does not carry over into other test
        // classes.
        System.setProperty("live.api.server", server.url());
        // the OneDrive account "user" that the sign-in keeps on the device
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The authenticator is registered first so that the shadow account manager accepts an
        // account of this type on the next line.
        shadowOf(accounts).addAuthenticator("com.teltario.account.skydriver");
        accounts.addAccountExplicitly(new Account("user", "com.teltario.account.skydriver"), null, null);
        replies.clear();
        // init runs again for every test, replacing the previous test's handler with one that
        // records the MsgObj of each reply.
        DownloadAndUploadManager.getInstance().init(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        replies.add((MsgObj) msg.obj);
                    }
                });
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("live.api.server");
    }

    /**
     * Builds a type 4 request for account "user". The token expiry is set 3600000 ms (one hour)
     * after now. The target is both the file object and the path, and the nanoTime-based id gives
     * each request a distinct message id.
     */
    private static MsgObj request(FileObj target, FileObj... files) {
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(4, "user", "{\"ASUS_SKYDRIVER_TOKEN\":\"tok\","
                + "\"ASUS_SKYDRIVER_EXPIRES_IN\":\"" + (System.currentTimeMillis() + 3600000)
                + "\",\"ASUS_SKYDRIVER_REFRESH_TOKEN\":\"rtok\"}"));
        msg.getStorageObj().setStorageName("OneDrive");
        msg.setFileObj(target);
        msg.setFileObjPath(target);
        msg.setFileObjs(files);
        msg.setMsgId("m" + System.nanoTime());
        return msg;
    }

    /**
     * MsgObj has no getter for status, so it is read by reflection and unboxed from Integer.
     */
    private static int status(MsgObj msg) throws Exception {
        Field field = MsgObj.class.getDeclaredField("status");
        field.setAccessible(true);
        return (Integer) field.get(msg);
    }

    /** Hands the request to the manager and waits for the reply that ends it. */
    private List<Integer> send(boolean upload, MsgObj request) throws Exception {
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", request);
        msg.setData(data);
        // Replies are addressed to this messenger on the main looper.
        msg.replyTo = client;
        if (upload) {
            DownloadAndUploadManager.getInstance().handleUpload(msg);
        } else {
            DownloadAndUploadManager.getInstance().handleDownload(msg);
        }
        List<Integer> statuses = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        // Stops at 1 (done), at -1 (failed), or after 20 s. On timeout it returns whatever was
        // collected, so the assertion message shows the statuses seen.
        while (!statuses.contains(1) && !statuses.contains(-1) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes a snapshot and then clears the list, so each reply is counted exactly once
            // across rounds.
            for (MsgObj reply : new ArrayList<>(replies)) {
                statuses.add(status(reply));
            }
            replies.clear();
            // Gives the transfer work off the main thread time to progress between looper runs.
            Thread.sleep(20);
        }
        return statuses;
    }

    @Test
    public void downloadsAFolderAndUploadsAFileWithProgress() throws Exception {
        File docs = new File(folder.getRoot(), "cloud/Docs");
        docs.mkdir();
        // 3 MiB with a repeating byte pattern: for example, i = 9 gives 279, which the byte cast
        // truncates to 23.
        byte[] content = new byte[3 * 1024 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        Files.write(new File(docs, "big.bin").toPath(), content);
        File local = new File(Environment.getExternalStorageDirectory(), "Download");
        local.mkdirs();

        FileObj remote = new FileObj("Docs", "", true, 0, 0, "DWR", false);
        // The remote folder is named by the stub's id for cloud/Docs.
        remote.setFileId(server.id(docs));
        // The target's path is the parent of local and its name is "Download", so the folder
        // should land at Download/Docs/big.bin.
        List<Integer> down = send(false, request(new FileObj("Download", local.getParent(), true, 0, 0, "DWR", false), remote));
        assertTrue(down.toString(), down.contains(2) && down.contains(1));
        assertArrayEquals(content, Files.readAllBytes(new File(local, "Docs/big.bin").toPath()));

        Files.write(new File(local, "up.txt").toPath(), content);
        FileObj target = new FileObj("", "", true, 0, 0, "DWR", false);
        // "root" as the file id makes the cloud's top folder the upload target.
        target.setFileId("root");
        List<Integer> up = send(true, request(target, new FileObj("up.txt", local.getPath(), false, content.length, 0, "-WR", false)));
        assertTrue(up.toString(), up.contains(2) && up.contains(1));
        assertArrayEquals(content, Files.readAllBytes(new File(folder.getRoot(), "cloud/up.txt").toPath()));
        // The cloud root must hold exactly Docs and up.txt, with nothing extra created.
        assertEquals(2, new File(folder.getRoot(), "cloud").list().length);
    }

    /** The expansion leaves out hidden folders: an upload of only one is answered as failed, not left unanswered. */
    @Test
    public void anUploadOfOnlyAHiddenFolderIsAnsweredAsFailed() throws Exception {
        // A dot-prefixed folder under external storage.
        File hidden = new File(Environment.getExternalStorageDirectory(), ".thumbnails");
        hidden.mkdirs();
        FileObj target = new FileObj("", "", true, 0, 0, "DWR", false);
        target.setFileId("root");

        List<Integer> up = send(true, request(target, new FileObj(".thumbnails", hidden.getParent(), true, 0, 0, "DWR", false)));
        // A final -1 must arrive; send would otherwise time out with no final status.
        assertTrue(up.toString(), up.contains(-1));
    }
}
