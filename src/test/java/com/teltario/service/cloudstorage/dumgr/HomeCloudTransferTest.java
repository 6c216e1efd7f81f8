/*
 * Robolectric test that downloads one file from a local HomeCloudServer, whose files live in a
 * temporary device folder, and uploads one back through DownloadAndUploadManager. setUp points the
 * home cloud, LAN broadcast and account endpoints at the stub through system properties, reports a
 * connected Wi-Fi network, registers the vendor account, and initializes HomeCloudManager before
 * it gives the manager the collector handler. send passes a request to handleDownload or
 * handleUpload, optionally cancels it, and collects the status field of every MsgObj reply until
 * the transfer ends, fails or times out. tearDown shuts down the session that HomeCloudManager
 * keeps and stops the server.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.client.HomeCloudManager;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.HomeCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download/upload manager moves files to and from a home cloud device (type 6, HomeCloudServer)
 * through the HomeCloud provider, and reports progress (status 2) and the end (status 1). It waits
 * for CloudStorageService and the other dumgr providers: the test build leaves it out until then.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCloudTransferTest {
    /**
     * The list is static because the static collector writes to it; setUp clears it, and so does
     * every polling round in send.
     */
    private static final List<MsgObj> replies = new ArrayList<>();

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HomeCloudServer server;
    private File device;
    /**
     * It casts msg.obj to MsgObj, so every message this handler receives must carry one there.
     */
    private static final Handler collector = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add((MsgObj) msg.obj);
        }
    };
    /**
     * Used as replyTo on every request. Because collector is also passed to init, the manager's
     * own messages reach the same list.
     */
    private final Messenger client = new Messenger(collector);

    @Before
    public void setUp() throws Exception {
        device = folder.newFolder("device");
        // The ids given here, cus1, ticket1 and box1, appear again in the StorageObj that request
        // builds.
        server = new HomeCloudServer(device, "cus1", "ticket1", "box1", "Living room", "code1");
        System.setProperty("homecloud.server", server.url());
        System.setProperty("homecloud.lan.broadcast", "127.0.0.1");
        System.setProperty("account.server", server.url());
        // Any check through ConnectivityManager now sees a connected Wi-Fi network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the vendor account "cus1" that the sign-in keeps on the device
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAuthenticator("com.teltario.account.asusservice");
        accounts.addAccountExplicitly(new Account("cus1", "com.teltario.account.asusservice"), null, null);
        HomeCloudManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        // The list is static and outlives earlier tests, so it is emptied before init to keep only
        // this test's replies.
        replies.clear();
        DownloadAndUploadManager.getInstance().init(RuntimeEnvironment.getApplication(),
collector);
    }

    @After
    public void tearDown() {
        // the session (a process singleton) ends as the service's exit request (23) ends it: else
        // the next test of the same user gets this one's client, with its reply handler and device
        HomeCloudManager manager = HomeCloudManager.getInstance();
        // Only a test that created a session has a user context to shut down.
        if (manager.getUserContext() != null) {
            manager.getUserContext().shutdown();
            manager.setUserContext(null);
        }
        server.stop();
    }

    /**
     * Builds a storage-type-6 request for user cus1, whose token is the server URL followed by
     * @@-separated fields. The last StorageObj argument, box1, matches the device id the server
     * was built with. target serves as the file, the path and the destination. Each call gets a
     * new msgId from System.nanoTime, so a cancel for one request names only that request.
     */
    private MsgObj request(FileObj target, FileObj... files) {
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(6, "cus1",
                server.url() + "@@cus1@@phone1@@ticket1@@uticket@@0@@0@@0@@pwhash@@1", "box1"));
        msg.getStorageObj().setStorageName("cus1");
        msg.setFileObj(target);
        msg.setFileObjPath(target);
        msg.setDstFileObj(target);
        msg.setFileObjs(files);
        msg.setMsgId("m" + System.nanoTime());
        return msg;
    }

    /**
     * Reads MsgObj's private status field by reflection; field.get returns the value boxed.
     */
    private static int status(MsgObj msg) throws Exception {
        Field field = MsgObj.class.getDeclaredField("status");
        field.setAccessible(true);
        return (Integer) field.get(msg);
    }

    /**
     * Wraps the MsgObj under bundle_key_msgobj, the key the manager reads, with replyTo set so
     * that replies reach collector.
     */
    private Message message(MsgObj request) {
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", request);
        msg.setData(data);
        msg.replyTo = client;
        return msg;
    }

    /** Hands the request to the manager and waits for the reply that ends it. */
    private List<Integer> send(boolean upload, MsgObj request) throws Exception {
        return send(upload, request, false);
    }

    /** With cancel, the client cancels the request by its id right after sending it. */
    private List<Integer> send(boolean upload, MsgObj request, boolean cancel) throws Exception {
        if (upload) {
            DownloadAndUploadManager.getInstance().handleUpload(message(request));
        } else {
            DownloadAndUploadManager.getInstance().handleDownload(message(request));
        }
        if (cancel) {
            // The cancel carries the same MsgObj, and so the same msgId, and is sent before the
            // looper has run any of the request's work.
            DownloadAndUploadManager.getInstance().handleCancel(message(request));
        }
        List<Integer> statuses = new ArrayList<>();
        // The loop stops when a 1 follows the first 2, when a -1 arrives, or after 30000 ms.
        // Either way it returns what it gathered, and the caller's asserts judge the result. For
        // example, [1, 2, 2, 1] stops because lastIndexOf(1) = 3 is greater than indexOf(2) = 1,
        // while [1, 2] keeps waiting because lastIndexOf(1) = 0.
        long end = System.currentTimeMillis() + 30000;
        // the group is acknowledged (1) when it is queued; progress (2) comes next and a 1 after it ends the transfer
        while (!(statuses.contains(2) && statuses.lastIndexOf(1) > statuses.indexOf(2)) && !statuses.contains(-1)
                && System.currentTimeMillis() < end) {
            // Idling the looper delivers posted replies to collector.
            shadowOf(Looper.getMainLooper()).idle();
            // It iterates over a copy and clears replies afterwards, so each reply is counted
            // exactly once.
            for (MsgObj reply : new ArrayList<>(replies)) {
                statuses.add(status(reply));
            }
            replies.clear();
            Thread.sleep(20);
        }
        return statuses;
    }

    @Test
    public void downloadsAFileAndUploadsOneWithProgress() throws Exception {
        File docs = new File(device, "Docs");
        docs.mkdir();
        // 3 * 1024 * 1024 = 3145728 bytes of (byte)(i * 31): a fixed pattern that the byte-by-byte
        // comparison checks.
        byte[] content = new byte[3 * 1024 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        Files.write(new File(docs, "big.bin").toPath(), content);
        // The download destination is Download under Robolectric's external storage directory, not
        // the temporary folder.
        File local = new File(Environment.getExternalStorageDirectory(), "Download");
        local.mkdirs();

        FileObj remote = new FileObj("big.bin", "/MySyncFolder/Docs", false, content.length, 0, "-WR", false);
        // Both the file id and the parent id come from the stub, so the request names the file the
        // server actually serves.
        remote.setFileId(server.idOf(new File(docs, "big.bin")));
        remote.setParentId(server.idOf(docs));
        // a download cancelled while its file list is fetched is dropped: an error reply, no file
        List<Integer> cancelled = send(false, request(new FileObj("", local.getPath(), true, 0, 0, "DWR", false), remote), true);
        // The status list is the assertion message, so a failure shows what arrived.
        assertTrue(cancelled.toString(), cancelled.contains(-1) && !cancelled.contains(2));
        assertFalse(new File(local, "big.bin").exists());
        // The same file is fetched again without a cancel; request gives this attempt a new msgId.
        List<Integer> down = send(false, request(new FileObj("", local.getPath(), true, 0, 0, "DWR", false), remote));
        assertTrue(down.toString(), down.contains(2) && down.contains(1));
        assertArrayEquals(content, Files.readAllBytes(new File(local, "big.bin").toPath()));

        // The downloaded bytes, written under a new name, become the upload source, so the same
        // content check works on the server side.
        Files.write(new File(local, "up.txt").toPath(), content);
        // The upload target is the Docs folder, identified by its server id; the assertion expects
        // the file in the device folder's Docs/up.txt.
        FileObj target = new FileObj("Docs", "/MySyncFolder", true, 0, 0, "DWR", false);
        target.setFileId(server.idOf(docs));
        List<Integer> up = send(true, request(target, new FileObj("up.txt", local.getPath(), false, content.length, 0, "-WR", false)));
        assertTrue(up.toString(), up.contains(2) && up.contains(1));
        assertArrayEquals(content, Files.readAllBytes(new File(docs, "up.txt").toPath()));
    }
}
