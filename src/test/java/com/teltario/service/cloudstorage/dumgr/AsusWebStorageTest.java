/*
 * Runs a web-storage stub with one user, signs in through AwsLogin for a token and registers the
 * account with AccountManager. It then sets up the DownloadAndUploadManager singleton on the main
 * looper and drives an AsusWebStorage instance directly. The instance's listener records range
 * progress, statuses, and "name status" events. Each test hands over a Message whose Bundle
 * carries a MsgObj of storage type 5, pumps the main looper until a wanted status is recorded,
 * then compares the file bytes on both sides. The last test uses the order of events to check that
 * a Wi-Fi-only upload begins after an earlier upload ends.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.asuscloud.client.AwsLogin;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.WebStorageServer;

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
import java.util.function.BooleanSupplier;

/**
 * The web storage's transfers (dumgr, type 5) against the web-storage server: a download and an
 * upload, each with its progress. Excluded from the test build until the dumgr providers compile
 * (the CloudServices cycle, README).
 */
@RunWith(RobolectricTestRunner.class)
public class AsusWebStorageTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private WebStorageServer server;
    private String token;
    private File home;
    private AsusWebStorage storage;
    /**
     * Filled from onRangeProgress with the amount done. The last entry is compared with the file's
     * full length.
     */
    private final List<Double> progress = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Entries look like "first.bin 5", so the order of statuses between files can be compared by
     * index.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new WebStorageServer(folder.newFolder("server"));
        server.addUser("mia@example.com", "Secret1");
        System.setProperty("account.server", server.url());
        // The token comes from the login result's Bundle and is passed as the credential of every
        // request.
        token = new AwsLogin(app).authenticate("mia@example.com", "Secret1").getString("com.teltario.asusservice.aws");
        AccountManager.get(app).addAccountExplicitly(new Account("mia@example.com", "com.teltario.account.asusservice"), null, null);
        // The stub's folder for this user, where uploads land and downloads are read from.
        home = server.folderOf("mia@example.com");
        // the manager starts on the main thread, with the services and the download cache
        DownloadAndUploadManager.getInstance().init(app, new Handler(Looper.getMainLooper()));
        storage = new AsusWebStorage();
        storage.addListener(new CloudBaseListener() {
            public void onProgress(CloudBase owner, TaskInfo info, double done) { }

            public void onProgressFinished(CloudBase owner, TaskInfo info, double done) { }

            public void onRangeProgress(CloudBase owner, TaskInfo info, double total, double done) {
                progress.add(done);
            }

            public void onStatus(CloudBase owner, TaskInfo info, int status) {
                statuses.add(status);
                events.add(info.getFileName() + " " + status);
            }

            public void onMessage(CloudBase owner, MsgObj msg, Messenger replyTo) { }

            public void onMessageArgs(CloudBase owner, MsgObj msg, Messenger replyTo, int a, int b, String obj) { }
        });
        // Callbacks are posted to a handler on the main looper, the one idleUntil pumps.
        storage.bindHandler(app, new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("account.server");
    }

    private Message request(FileObj target, FileObj... files) {
        // Storage type 5 with the user's name and token; the id "m1" is replaced in the last test
        // to tell two requests apart.
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(5, "mia@example.com", token));
        msg.setFileObjs(files);
        // The target folder goes in as the path object, and the files to move are carried in the
        // array.
        msg.setFileObjPath(target);
        msg.setMsgId("m1");
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msg);
        Message message = Message.obtain();
        message.setData(data);
        // The MsgObj travels in the message's data Bundle under "bundle_key_msgobj", not in obj.
        return message;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // This allows at most 1000 rounds of 10 ms, about ten seconds. It returns quietly when the
        // condition never holds, which leaves the failure to the asserts that follow.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadsAFileWithItsProgress() throws Exception {
        byte[] content = new byte[300000];
        // A fixed seed gives the same 300000 bytes on every run.
        new java.util.Random(1).nextBytes(content);
        File remote = new File(home, "big.bin");
        Files.write(remote.toPath(), content);
        File local = folder.newFolder("Download");
        FileObj entry = new FileObj("big.bin", "/", false, content.length, 0, "-WR", false);
        // The server's id of the remote file identifies what to fetch. The target's full path is
        // set to the local Download folder, where "big.bin" must appear.
        entry.setFileId(server.idOf(remote));
        FileObj target = new FileObj("Download", local.getParent(), true, 0, 0, "DWR", false);
        target.setFullPath(local.getPath());

        // The download goes through handleRequest, while the uploads below go through
        // handleCommand.
        storage.handleRequest(app, request(target, entry));
        idleUntil(() -> statuses.contains(5));

        assertArrayEquals(content, Files.readAllBytes(new File(local, "big.bin").toPath()));
        // The last progress value is the whole 300000 bytes.
        assertEquals(content.length, progress.get(progress.size() - 1), 0);
    }

    @Test
    public void uploadsAFileWithItsProgress() throws Exception {
        byte[] content = new byte[200000];
        new java.util.Random(2).nextBytes(content);
        File local = new File(folder.newFolder("Pictures"), "photo.bin");
        Files.write(local.toPath(), content);
        File docs = new File(home, "Docs");
        docs.mkdir();
        FileObj file = new FileObj("photo.bin", local.getParent(), false, content.length, 0, "-WR", false);
        FileObj target = new FileObj("Docs", "/", true, 0, 0, "DWR", false);
        target.setFileId(server.idOf(docs));

        storage.handleCommand(app, request(target, file));
        idleUntil(() -> statuses.contains(5));

        assertArrayEquals(content, Files.readAllBytes(new File(docs, "photo.bin").toPath()));
        // More than one progress report shows the upload was sent in steps.
        assertTrue(progress.size() > 1);
        assertEquals(content.length, progress.get(progress.size() - 1), 0);
    }

    @Test
    public void aWifiOnlyUploadAskedForDuringAnotherWaitsForIt() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as connected, so the Wi-Fi-only request has the network it asks for.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File pictures = folder.newFolder("Pictures");
        Files.write(new File(pictures, "first.bin").toPath(), new byte[200000]);
        Files.write(new File(pictures, "second.bin").toPath(), new byte[1000]);
        File docs = new File(home, "Docs");
        docs.mkdir();
        FileObj target = new FileObj("Docs", "/", true, 0, 0, "DWR", false);
        target.setFileId(server.idOf(docs));
        // The second file is small (1000 bytes) and the first is large (200000), so the second
        // would finish sooner if it were not held back.
        Message wifiOnly = request(target, new FileObj("second.bin", pictures.getPath(), false, 1000, 0, "-WR", false));
        MsgObj second = wifiOnly.getData().getParcelable("bundle_key_msgobj");
        second.setMsgId("m2");
        // the net type that a client's parcelled request carries: Wi-Fi only
        Field netType = MsgObj.class.getDeclaredField("netType");
        netType.setAccessible(true);
        netType.setInt(second, 1);

        // The large upload is handed over first, then the Wi-Fi-only one.
        storage.handleCommand(app, request(target, new FileObj("first.bin", pictures.getPath(), false, 200000, 0, "-WR", false)));
        storage.handleCommand(app, wifiOnly);
        // both groups are built before the main thread takes up either of them
        storage.singleThreadExecutor.submit(() -> { }).get();
        idleUntil(() -> events.contains("second.bin 5"));

        // The second file's status 1 must come after the first file's status 5 in the recorded
        // events.
        assertTrue(events.toString(), events.indexOf("second.bin 1") > events.indexOf("first.bin 5"));
        assertEquals(1000, new File(docs, "second.bin").length());
        assertEquals(200000, new File(docs, "first.bin").length());
    }
}
