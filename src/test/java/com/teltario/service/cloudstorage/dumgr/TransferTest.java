/*
 * Drives the transfer manager against two local stub servers, each serving its own temp folder.
 * System properties point the providers at the stubs, and a device account "user" is registered
 * for each account type. Requests are Messages carrying a MsgObj under the bundle key. The
 * manager's replies reach a main-looper handler that keeps only those addressed to this test's
 * messenger. result steps the main looper one task at a time, recording whether a notification was
 * ever posted, until a final reply appears. The shared download and upload helpers run once per
 * provider type. One test holds the AsyncTask executor so that two transfer groups are queued
 * before an account is removed.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.AccountsChangedReceiver;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.DropboxApiServer;
import com.teltario.stub.WebDavServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Downloads (13) and uploads (12) through the transfer manager and its Dropbox (type 3) and Yandex
 * Disk (type 9) providers, against the Dropbox API server and the WebDAV server, with their
 * progress and result replies and the notification. The files are larger than one Dropbox upload
 * chunk.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Credentials matching the Dropbox stub's "tok"/"sec" built in setUp.
     */
    private static final String DROPBOX_TOKEN = "{\"ASUS_DROPBOX_TOKEN_KEY\":\"tok\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"sec\"}";
    /**
     * Matches the "secret" the WebDAV stub is built with.
     */
    private static final String YANDEX_TOKEN = "{\"token\":\"secret\"}";
    /**
     * An instance field, so each test starts with an empty list.
     */
    private final List<MsgObj> replies = new ArrayList<>();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DropboxApiServer dropbox;
    private WebDavServer yandex;
    private File dropboxFolder;
    private File yandexFolder;
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()));
    /** Whether the transfer showed in the notification while it ran (it is taken away at the end). */
    private boolean notified;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dropboxFolder = folder.newFolder("dropbox");
        dropbox = new DropboxApiServer(dropboxFolder, "tok", "sec");
        System.setProperty("dropbox.api.server", dropbox.url());
        yandexFolder = folder.newFolder("yandex");
        yandex = new WebDavServer(yandexFolder, "secret");
        System.setProperty("yandex.webdav.server", yandex.url());
        // Each type needs its authenticator in the shadow before an account of that type is added.
        for (String type : new String[] {"com.dropbox.android.account", "com.teltario.account.ydcloud"}) {
            shadowOf(AccountManager.get(app)).addAuthenticator(type);
            AccountManager.get(app).addAccountExplicitly(new Account("user", type), null, null);
        }
        DownloadAndUploadManager.getInstance().init(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only replies addressed to this test's messenger are kept; other messages on the
                // same handler are ignored.
                if (msg.replyTo == client) {
                    replies.add((MsgObj) msg.obj);
                }
            }
        });
    }

    @After
    public void tearDown() {
        dropbox.stop();
        yandex.stop();
    }

    private Message request(int type, String token, String name, FileObj[] files, FileObj to) {
        return request("user", type, token, name, files, to);
    }

    /**
     * The target goes into the file object, the path and the destination alike.
     */
    private Message request(String account, int type, String token, String name, FileObj[] files, FileObj to) {
        MsgObj.StorageObj storage = new MsgObj.StorageObj(type, account, token);
        storage.setStorageName(name);
        MsgObj msg = new MsgObj(storage);
        msg.setFileObjs(files);
        msg.setFileObj(to);
        msg.setFileObjPath(to);
        msg.setDstFileObj(to);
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
                .getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // one message at a time, so a notification that a later message takes away is seen
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                // Sticky: once any notification has been seen, notified stays true even after the
                // notification is taken away.
                notified |= shadowOf(notifications).size() > 0;
            }
            // Earlier progress replies stay in the list, so progressed can still find them after
            // the result is returned.
            for (MsgObj reply : replies) {
                if (status(reply) == 1 || status(reply) == -1) {
                    return reply;
                }
            }
            Thread.sleep(20);
        }
        // Includes the count of replies received, which helps tell "nothing came" apart from "only
        // progress came".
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

    /** Whether the progress screen was told of the transfer's end. */
    private static boolean completeShown() {
        for (android.content.Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Downloads cloud/Docs/big.bin into a local folder and checks the result. */
    private void download(int type, String token, String name, File cloud) throws Exception {
        // 1500 KiB, seeded by the provider type so each provider gets different but repeatable
        // content.
        byte[] content = new byte[1500 * 1024];
        new Random(type).nextBytes(content);
        new File(cloud, "Docs").mkdir();
        Files.write(new File(cloud, "Docs/big.bin").toPath(), content);
        // The local folder's name and parent form the download target below.
        File local = folder.newFolder("local");

        // The source is addressed by name plus the cloud path "/Docs".
        DownloadAndUploadManager.getInstance().handleDownload(request(type, token, name,
                new FileObj[] {new FileObj("big.bin", "/Docs", false, content.length, 0, "-WR", false)},
                new FileObj(local.getName(), local.getParent(), true, 0, 0, "DWR", false)));

        assertEquals(1, status(result()));
        assertTrue(progressed());
        assertTrue(notified);
        assertTrue(completeShown());
        assertArrayEquals(content, Files.readAllBytes(new File(local, "big.bin").toPath()));
    }

    /** Uploads a local file into cloud/Backup and checks the result. */
    private void upload(int type, String token, String name, File cloud) throws Exception {
        // 2500 KiB, seeded with type + 1 so it differs from the download content of the same
        // provider.
        byte[] content = new byte[2500 * 1024];
        new Random(type + 1).nextBytes(content);
        // A file in the temp root; its parent directory is passed as the source path.
        File file = folder.newFile("up.bin");
        Files.write(file.toPath(), content);
        new File(cloud, "Backup").mkdir();

        // The target is the cloud folder "Backup" at "/", created just above.
        DownloadAndUploadManager.getInstance().handleUpload(request(type, token, name,
                new FileObj[] {new FileObj("up.bin", file.getParent(), false, content.length, 0, "-WR", false)},
                new FileObj("Backup", "/", true, 0, 0, "DWR", false)));

        assertEquals(1, status(result()));
        assertTrue(progressed());
        assertTrue(notified);
        assertTrue(completeShown());
        assertArrayEquals(content, Files.readAllBytes(new File(cloud, "Backup/up.bin").toPath()));
    }

    @Test
    public void dropboxDownloadsAFileWithProgress() throws Exception {
        download(3, DROPBOX_TOKEN, "Dropbox", dropboxFolder);
    }

    @Test
    public void dropboxUploadsAFile() throws Exception {
        upload(3, DROPBOX_TOKEN, "Dropbox", dropboxFolder);
    }

    /**
     * An account is taken off the device while its download runs and another account's download
     * waits behind it: the device's account change reaches the service, which drops the first
     * download and starts the waiting one.
     */
    @Test
    public void dropboxStartsTheWaitingDownloadWhenTheRunningOnesAccountIsRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A second Dropbox account whose download goes first and is later removed.
        AccountManager.get(app).addAccountExplicitly(new Account("other", "com.dropbox.android.account"), null, null);
        byte[] content = new byte[100 * 1024];
        new Random(5).nextBytes(content);
        Files.write(new File(dropboxFolder, "theirs.bin").toPath(), content);
        Files.write(new File(dropboxFolder, "mine.bin").toPath(), content);
        File local = folder.newFolder("local");
        FileObj to = new FileObj(local.getName(), local.getParent(), true, 0, 0, "DWR", false);
        // The provider for id 3; its taskGroups is read directly from this package to see how many
        // transfer groups are queued.
        DropBox provider = (DropBox) CloudServices.getServiceById(3);
        // the transfers wait (their AsyncTasks are held) until their groups are queued
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask execution is added to held instead of running, so the test decides when
        // each task runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            DownloadAndUploadManager.getInstance().handleDownload(request("other", 3, DROPBOX_TOKEN, "Dropbox",
                    new FileObj[] {new FileObj("theirs.bin", "/", false, content.length, 0, "-WR", false)}, to));
            // Runs the first download's tasks until one group is queued.
            runHeldUntilQueued(provider, held, 0, 1);
            // The tasks still held from the first download fill indexes below this, so the next
            // call runs only the second download's tasks.
            int theirs = held.size();
            DownloadAndUploadManager.getInstance().handleDownload(request("user", 3, DROPBOX_TOKEN, "Dropbox",
                    new FileObj[] {new FileObj("mine.bin", "/", false, content.length, 0, "-WR", false)}, to));
            runHeldUntilQueued(provider, held, theirs, 2);
            // Both groups must be queued before the account change, so the second one is waiting.
            assertEquals(2, provider.taskGroups.size());
        } finally {
            // Restored in finally so later tasks and other tests run on the normal executor.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }

        AccountManager.get(app).removeAccountExplicitly(new Account("other", "com.dropbox.android.account"));
        new AccountsChangedReceiver().onReceive(app, new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        Robolectric.buildService(CloudStorageService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        File mine = new File(local, "mine.bin");
        // Polls up to 1500 × 20 ms, about 30 s, until mine.bin has the full length.
        for (int i = 0; i < 1500 && !(mine.isFile() && mine.length() == content.length); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertArrayEquals(content, Files.readAllBytes(mine.toPath()));
        // The removed account's download must never have written its file.
        assertFalse(new File(local, "theirs.bin").exists());
    }

    /** Runs the held transfer tasks from index from on, one at a time, until the provider queues groups groups. */
    private static void runHeldUntilQueued(DropBox provider, List<Runnable> held, int from, int groups) throws InterruptedException {
        // Up to 500 rounds of 10 ms (about 5 s). Each round idles the looper first, so any queued
        // work can add a group before another task is run.
        for (int i = 0; i < 500 && provider.taskGroups.size() < groups; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (provider.taskGroups.size() < groups && held.size() > from) {
                // Removing at index from leaves the earlier download's held tasks untouched below
                // it.
                held.remove(from).run();
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void yandexDownloadsAFileWithProgress() throws Exception {
        download(9, YANDEX_TOKEN, "Yandex", yandexFolder);
    }

    @Test
    public void yandexUploadsAFile() throws Exception {
        upload(9, YANDEX_TOKEN, "Yandex", yandexFolder);
    }
}
