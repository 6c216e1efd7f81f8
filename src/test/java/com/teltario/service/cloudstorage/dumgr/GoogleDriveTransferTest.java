/*
 * Robolectric tests that run downloads and an upload through DownloadAndUploadManager against a
 * local DriveServer stub whose files live in a temporary drive folder. setUp sets the
 * googleapis.server property to the stub's URL, registers a com.google account and gives the
 * manager a main-looper handler. Each test then builds a request Message carrying a storage-type-2
 * MsgObj and passes it to handleDownload or handleUpload. The transfer finishes off the test
 * thread, so await polls the resulting file while draining the main looper, and progressShown
 * looks through the broadcasts the application sent. tearDown waits for the provider's task groups
 * to empty before it stops the server.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.DriveServer;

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
import java.util.concurrent.Callable;

/**
 * The download/upload manager moves files between the Drive server's folder and the device through
 * the Google Drive provider, and reports progress to the progress page. Out of the test build until
 * the CloudServices cycle closes (all seven providers compile).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTransferTest {
    /**
     * The same name goes to the stub server, to the device account and to every request's
     * StorageObj.
     */
    private static final String ACCOUNT = "user@gmail.com";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File drive;
    private File device;
    private DriveServer server;
    private final List<Message> replies = new ArrayList<>();
    private Messenger client;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        drive = folder.newFolder("drive");
        device = folder.newFolder("device");
        server = new DriveServer(drive, ACCOUNT);
        server.consent();
        // tearDown clears this property again, so it does not carry over to later test classes.
        System.setProperty("googleapis.server", server.url());
        // Google's authenticator (another app on the device) and its account
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // The handler on the main looper acts as the client. It is also passed to the manager's
        // init, so the manager's own messages land in replies as well.
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) makes a copy, because the looper recycles the original once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        };
        client = new Messenger(service);
        DownloadAndUploadManager.getInstance().init(app, service);
        DownloadAndUploadManager.getInstance().isActivityVisible = true;
    }

    @After
    public void tearDown() throws Exception {
        // the provider is shared by the tests: its transfer ends (the group leaves its queue)
        // before the next test starts
        GoogleDrive provider = (GoogleDrive) CloudServices.getServiceById(2);
        // If taskGroups is still not empty after 15 seconds, await fails the test in teardown,
        // before the server is stopped.
        await(() -> provider.taskGroups.isEmpty());
        server.stop();
        System.clearProperty("googleapis.server");
    }

    /**
     * Builds the Message that handleDownload and handleUpload read: a MsgObj under the key
     * bundle_key_msgobj naming the files, with target used as both the path and the destination.
     * replyTo is set to client so that replies reach the collecting handler.
     */
    private Message request(FileObj target, FileObj... files) {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(2, ACCOUNT, null));
        msgObj.getStorageObj().setStorageName("googledrive");
        msgObj.setFileObjs(files);
        msgObj.setFileObjPath(target);
        msgObj.setDstFileObj(target);
        msgObj.setAppName("file_manager");
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        Message msg = Message.obtain();
        msg.setData(data);
        msg.replyTo = client;
        return msg;
    }

    /**
     * Polls done every 20 ms for at most 15000 ms, idling the main looper between checks so that
     * posted callbacks and broadcasts run. The final assertTrue calls done once more, so a
     * condition that is met right at the deadline still passes.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private boolean progressShown() {
        // Robolectric keeps every broadcast the application sent during the test, so a progress
        // broadcast sent at any earlier point in the test counts.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.teltario.service.cloudstorage.dumgr.notificationactivity.")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsAFileWithProgress() throws Exception {
        // 300 * 1024 = 307200 bytes. Seeding Random with 1 makes the same content on every run.
        byte[] content = new byte[300 * 1024];
        new java.util.Random(1).nextBytes(content);
        Files.write(new File(drive, "a.bin").toPath(), content);
        server.share(new File(drive, "a.bin"));
        // The size is given as content.length so that it matches what the server holds.
        FileObj remote = new FileObj("a.bin", "/", false, content.length, 0, "-WR", false);
        // The id comes from the server's listing; the stub addresses the file by that id, not by
        // its name.
        remote.setFileId(firstFileId());
        // The destination is the device folder, given as its name plus its parent path.
        FileObj target = new FileObj(device.getName(), device.getParent(), true, 0, 0, "DWR", false);

        DownloadAndUploadManager.getInstance().handleDownload(request(target, remote));

        File local = new File(device, "a.bin");
        // Both the existence and the full length are checked before the bytes are compared,
        // because the file can exist while it is still being written.
        await(() -> local.isFile() && local.length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        assertTrue(progressShown());
    }

    /** A file that left the Drive after it was listed is skipped; the other files of the download come. */
    @Test
    public void aFileGoneFromTheDriveLeavesTheRestOfTheDownload() throws Exception {
        byte[] content = new byte[10 * 1024];
        new java.util.Random(3).nextBytes(content);
        File gone = new File(drive, "gone.bin");
        Files.write(new File(drive, "a.bin").toPath(), content);
        Files.write(gone.toPath(), content);
        server.share(new File(drive, "a.bin"));
        server.share(gone);
        List<FileObj> remote = new ArrayList<>();
        // The shared files are listed through the provider's own Drive client while both still
        // exist, so each FileObj gets the id the server assigned to it.
        for (com.google.api.services.drive.model.File item : new GoogleDrive().createDriveService(RuntimeEnvironment.getApplication(), ACCOUNT)
                .files().list().setQ("sharedWithMe").execute().getItems()) {
            FileObj file = new FileObj(item.getTitle(), "/", false, content.length, 0, "-WR", false);
            file.setFileId(item.getId());
            remote.add(file);
        }
        // gone.bin is removed after the listing, so the request still names a file the server no
        // longer holds.
        assertTrue(gone.delete());
        FileObj target = new FileObj(device.getName(), device.getParent(), true, 0, 0, "DWR", false);

        DownloadAndUploadManager.getInstance().handleDownload(request(target, remote.toArray(new FileObj[0])));

        File local = new File(device, "a.bin");
        // Only a.bin is checked: the test passes if the missing file does not stop the rest of the
        // group.
        await(() -> local.isFile() && local.length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void uploadsAFileWithProgress() throws Exception {
        // 1536 * 1024 = 1572864 bytes.
        byte[] content = new byte[1536 * 1024];
        new java.util.Random(2).nextBytes(content);
        File local = new File(device, "b.bin");
        Files.write(local.toPath(), content);
        FileObj file = new FileObj("b.bin", device.getPath(), false, content.length, 0, "-WR", false);
        // An empty name under "/" with the file id "root" names the Drive's root folder. The
        // assertion then looks for the upload directly in the stub's drive directory.
        FileObj target = new FileObj("", "/", true, 0, 0, "DWR", false);
        target.setFileId("root");

        DownloadAndUploadManager.getInstance().handleUpload(request(target, file));

        File remote = new File(drive, "b.bin");
        await(() -> remote.isFile() && remote.length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(remote.toPath()));
        assertTrue(progressShown());
    }

    /** The id the server gives the one shared file, through the Drive client the provider builds. */
    private String firstFileId() throws Exception {
        com.google.api.services.drive.Drive client = new GoogleDrive().createDriveService(RuntimeEnvironment.getApplication(), ACCOUNT);
        // get(0) takes the first listed item; in downloadsAFileWithProgress only a.bin is shared,
        // so it is that file's id.
        return client.files().list().setQ("sharedWithMe").execute().getItems().get(0).getId();
    }
}
