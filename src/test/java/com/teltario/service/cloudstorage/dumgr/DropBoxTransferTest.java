package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.DropboxApiServer;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Dropbox (type 3) through the transfer manager: a download (13) and a chunked upload (12) of a
 * file larger than one chunk against the Dropbox API server, with their progress and result
 * replies and the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DropBoxTransferTest {
    private static final String TOKEN = "{\"ASUS_DROPBOX_TOKEN_KEY\":\"tok\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"sec\"}";
    private final List<MsgObj> replies = new ArrayList<>();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DropboxApiServer server;
    private File cloud;
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()));
    /** Whether the transfer showed in the notification while it ran (it is taken away at the end). */
    private boolean notified;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = folder.newFolder("cloud");
        server = new DropboxApiServer(cloud, "tok", "sec");
        System.setProperty("dropbox.api.server", server.url());
        shadowOf(AccountManager.get(app)).addAuthenticator("com.dropbox.android.account");
        AccountManager.get(app).addAccountExplicitly(new Account("user", "com.dropbox.android.account"), null, null);
        DownloadAndUploadManager.getInstance().init(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.replyTo == client) {
                    replies.add((MsgObj) msg.obj);
                }
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MsgObj request(FileObj[] files, FileObj to) {
        MsgObj.StorageObj storage = new MsgObj.StorageObj(3, "user", TOKEN);
        storage.setStorageName("Dropbox");
        MsgObj msg = new MsgObj(storage);
        msg.setFileObjs(files);
        msg.setFileObj(to);
        msg.setFileObjPath(to);
        msg.setDstFileObj(to);
        return msg;
    }

    private Message message(MsgObj msg) {
        Message m = Message.obtain();
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msg);
        m.setData(data);
        m.replyTo = client;
        return m;
    }

    /** Runs the main looper until a reply with a final status (1 done, -1 failed) came. */
    private MsgObj result() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            notified |= shadowOf(notifications).size() > 0;
            for (MsgObj reply : replies) {
                if (status(reply) == 1 || status(reply) == -1) {
                    return reply;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no result, replies: " + replies.size());
    }

    /** The reply's status (1 done, 2 progress, -1 failed): MsgObj has no getter for it. */
    private static int status(MsgObj reply) throws ReflectiveOperationException {
        java.lang.reflect.Field status = MsgObj.class.getDeclaredField("status");
        status.setAccessible(true);
        return status.getInt(reply);
    }

    private boolean progressed() throws ReflectiveOperationException {
        for (MsgObj reply : replies) {
            if (status(reply) == 2) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsAFileWithProgress() throws Exception {
        byte[] content = new byte[1500 * 1024];
        new Random(1).nextBytes(content);
        new File(cloud, "Docs").mkdir();
        Files.write(new File(cloud, "Docs/big.bin").toPath(), content);
        File local = folder.newFolder("local");

        DownloadAndUploadManager.getInstance().handleDownload(message(request(
                new FileObj[] {new FileObj("big.bin", "/Docs", false, content.length, 0, "-WR", false)},
                new FileObj(local.getName(), local.getParent(), true, 0, 0, "DWR", false))));

        assertEquals(1, status(result()));
        assertTrue(progressed());
        assertTrue(notified);
        assertArrayEquals(content, Files.readAllBytes(new File(local, "big.bin").toPath()));
    }

    @Test
    public void uploadsAFileInChunks() throws Exception {
        byte[] content = new byte[2500 * 1024];
        new Random(2).nextBytes(content);
        File file = folder.newFile("up.bin");
        Files.write(file.toPath(), content);
        new File(cloud, "Backup").mkdir();

        DownloadAndUploadManager.getInstance().handleUpload(message(request(
                new FileObj[] {new FileObj("up.bin", file.getParent(), false, content.length, 0, "-WR", false)},
                new FileObj("Backup", "/", true, 0, 0, "DWR", false))));

        assertEquals(1, status(result()));
        assertTrue(progressed());
        assertTrue(notified);
        assertArrayEquals(content, Files.readAllBytes(new File(cloud, "Backup/up.bin").toPath()));
    }
}
