/*
 * Starts a photo API stub over a temporary "cloud" folder and registers an account of the photo
 * cloud's type. It sets up the DownloadAndUploadManager singleton with a main-looper handler that
 * gathers the MsgObj replies. transfer hands the manager a download (13) or upload (12) message,
 * then pumps the main looper until the latest reply has an error code or status 1, and returns all
 * replies gathered. The tests check progress, final status, sizes and the bytes that landed.
 * Teardown waits for the shared provider's task groups to empty before stopping the stub.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.PhotoApiServer;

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
import java.util.Map;
import java.util.Random;


/**
 * The photo cloud's transfers (dumgr provider AuCloud, storage type 8) through the download and
 * upload manager against the photo API server: the manager's replies (109 download, 108 upload)
 * carry the progress, and the files land in the folder or on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AuCloudTransferTest {
    /**
     * Static like the handler that fills it. Cleared in setUp and by transfer, so each transfer
     * returns only its own replies.
     */
    private static final List<MsgObj> replies = new ArrayList<>();
    private static final Handler serviceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add((MsgObj) msg.obj);
        }
    };

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PhotoApiServer server;
    private Map<String, String> trust;
    private File cloud;
    @Before
    public void setUp() throws Exception {
        cloud = folder.newFolder("cloud");
        server = new PhotoApiServer(cloud, "tok", 1L << 30);
        System.setProperty("aucloud.api.server", server.host());
        // The map taken here is handed back to PhotoApiServer.restore in tearDown, after the stub
        // stops.
        trust = server.trustStore();
        replies.clear();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAuthenticator("com.teltario.account.aucloud");
        // An account named "user" of this type matches the account name each request carries.
        shadowOf(accounts).addAccount(new Account("user", "com.teltario.account.aucloud"));
        DownloadAndUploadManager.getInstance().init(RuntimeEnvironment.getApplication(), serviceHandler);
    }

    @After
    public void tearDown() throws Exception {
        // the provider is shared by the tests: its transfer ends (the group leaves its queue)
        // before the next test starts
        AuCloud provider = (AuCloud) CloudServices.getServiceById(8);
        // This waits at most 500 rounds of 10 ms, about five seconds, pumping the main looper so
        // the group can finish.
        for (int i = 0; i < 500 && !provider.taskGroups.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
        PhotoApiServer.restore(trust);
    }

    private static MsgObj request(String token, FileObj... files) {
        // Storage type 8 with the token inside a JSON credential; only "tok" matches the stub's
        // token.
        MsgObj.StorageObj storage = new MsgObj.StorageObj(8, "user", "{\"access_token\":\"" + token + "\"}");
        storage.setStorageName("AuCloud");
        MsgObj msg = new MsgObj(storage);
        msg.setFileObjs(files);
        // nanoTime gives each request its own message id.
        msg.setMsgId("msg" + System.nanoTime());
        return msg;
    }

    /** Hands the request to the manager and gives its replies, once one failed or the one that ends it (status 1) came. */
    private List<MsgObj> transfer(MsgObj msg, boolean download) throws Exception {
        // The what value matches the manager method called below: 13 for download and 12 for
        // upload.
        Message m = Message.obtain(null, download ? 13 : 12);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msg);
        m.setData(data);
        // A plain Handler does nothing with messages, so the replies checked are the ones reaching
        // serviceHandler.
        m.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        if (download) {
            DownloadAndUploadManager.getInstance().handleDownload(m);
        } else {
            DownloadAndUploadManager.getInstance().handleUpload(m);
        }
        // The deadline is 20 seconds. When it passes without an ending reply, whatever was
        // gathered is returned and the asserts fail.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            MsgObj last = replies.isEmpty() ? null : replies.get(replies.size() - 1);
            if (last != null && (last.getErrorCode() != 0 || last.getStatus() == 1)) {
                break;
            }
            Thread.sleep(10);
        }
        List<MsgObj> got = new ArrayList<>(replies);
        replies.clear();
        return got;
    }

    @Test
    public void downloadsAMediaIntoTheFolderWithProgress() throws Exception {
        byte[] bytes = new byte[300 * 1024];
        new Random(1).nextBytes(bytes);
        Files.write(new File(cloud, "big.jpg").toPath(), bytes);
        File target = folder.newFolder("Download");
        FileObj media = new FileObj("big.jpg", "", false, bytes.length, 0, "-WR", false);
        // The stub's id for "big.jpg" names the media to fetch; the source path is left empty.
        media.setFileId(PhotoApiServer.id("big.jpg"));
        MsgObj msg = request("tok", media);
        FileObj dir = new FileObj("Download", folder.getRoot().getPath(), true, 0, 0, "DWR", false);
        // The Download folder is set both as destination and as path object.
        msg.setDstFileObj(dir);
        msg.setFileObjPath(dir);

        List<MsgObj> got = transfer(msg, true);
        MsgObj last = got.get(got.size() - 1);
        assertEquals(1, last.getStatus());
        assertEquals(0, last.getErrorCode());
        // The total size reported is 300 * 1024 = 307200 bytes.
        assertEquals(bytes.length, last.getTotalSize(), 0);
        assertTrue("progress before the end", got.size() > 1);
        assertArrayEquals(bytes, Files.readAllBytes(new File(target, "big.jpg").toPath()));
    }

    @Test
    public void uploadsAFileAsNewMediaWithProgress() throws Exception {
        byte[] bytes = new byte[200 * 1024];
        new Random(2).nextBytes(bytes);
        File local = folder.newFolder("local");
        Files.write(new File(local, "up.jpg").toPath(), bytes);
        MsgObj msg = request("tok", new FileObj("up.jpg", local.getPath(), false, bytes.length, 0, "-WR", false));
        FileObj album = new FileObj("", "", true, 0, 0, "DWR", false);
        msg.setFileObj(album);
        msg.setFileObjPath(album);

        List<MsgObj> got = transfer(msg, false);
        MsgObj last = got.get(got.size() - 1);
        assertEquals(1, last.getStatus());
        assertEquals(0, last.getErrorCode());
        assertEquals(bytes.length, last.getCopySize(), 0);
        // A first reply with a copy size below 204800 shows progress was reported before the end.
        assertTrue("progress before the end", got.size() > 1 && got.get(0).getCopySize() < bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(new File(cloud, "up.jpg").toPath()));
    }

    @Test
    public void aRejectedTokenFailsTheUploadWithTheMappedCode() throws Exception {
        File local = folder.newFolder("local");
        Files.write(new File(local, "up.jpg").toPath(), new byte[10]);
        // "expired" differs from the stub's token "tok", so the upload is refused.
        MsgObj msg = request("expired", new FileObj("up.jpg", local.getPath(), false, 10, 0, "-WR", false));
        FileObj album = new FileObj("", "", true, 0, 0, "DWR", false);
        msg.setFileObj(album);
        msg.setFileObjPath(album);

        List<MsgObj> got = transfer(msg, false);
        // The refusal surfaces as error code 2 on the last reply.
        assertEquals(2, got.get(got.size() - 1).getErrorCode());
    }
}
