/*
 * Robolectric tests that simulate a process restart inside one JVM. start swaps each static
 * CloudBase field of CloudServices for a new instance and clears the DownloadAndUploadManager
 * singleton before it creates CloudStorageService. restart runs a first service and sends download
 * request 13 while AsyncTasks are held in a list, so the transfer can be stepped until it shows on
 * the transfer screen; it optionally pauses the transfer, tears everything down, then starts a
 * second service and returns a fresh screen. settle waits on the provider's database executor so
 * that writes and reloads finish before the next step. tearDown drops the AsyncTask override,
 * stops the stub servers and restores the original providers.
 */
package com.teltario.service.cloudstorage.dumgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;

import com.teltario.service.asuscloud.client.AwsLogin;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.IdRes;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.DriveServer;
import com.teltario.stub.DropboxApiServer;
import com.teltario.stub.WebStorageServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * A transfer left unfinished when the process ended (paused on the transfer screen, or cut off while
 * it ran) is in the transfer database: the next process's service reloads it, lists it on the
 * screen and in its answer to request 30, and finishes it against the cloud's server.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    /**
     * JSON token whose values, tok and sec, are the ones DropboxApiServer is built with in
     * dropboxDownload.
     */
    private static final String DROPBOX_TOKEN = "{\"ASUS_DROPBOX_TOKEN_KEY\":\"tok\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"sec\"}";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });
    /**
     * 307200 bytes shared by a test's server file and its checks; each test fills it with its own
     * seed before writing it.
     */
    private final byte[] content = new byte[300 * 1024];
    /**
     * Name of the CloudServices field that gets the test's provider. restart sets it, and start
     * and settle read it.
     */
    private String providerField;
    /**
     * Original provider for each field. putIfAbsent records it only on the first start, so the
     * second start cannot overwrite the originals with first-process instances, and tearDown
     * restores the true originals.
     */
    private final Map<Field, Object> keptServices = new HashMap<Field, Object>();
    private CloudStorageService service;
    private final List<Runnable> servers = new ArrayList<Runnable>();

    @After
    public void tearDown() throws Exception {
        // The override is removed first, so no later test has its AsyncTasks collected into a list
        // that nothing runs.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Stops every stub server the test started.
        servers.forEach(Runnable::run);
        for (Map.Entry<Field, Object> kept : keptServices.entrySet()) {
            // The fields are static, so null is the target.
            kept.getKey().set(null, kept.getValue());
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A new process: its own providers (none holds a task that an earlier test left), its own
     * download manager, and the service started through its intent.
     */
    private ServiceController<CloudStorageService> start(Supplier<CloudBase> provider) throws Exception {
        for (Field service : CloudServices.class.getDeclaredFields()) {
            if (service.getType() == CloudBase.class) {
                service.setAccessible(true);
                keptServices.putIfAbsent(service, service.get(null));
                // The chosen field gets provider.get(). Every other CloudBase field gets a new
                // instance of its original's class through the no-argument constructor, so no
                // provider keeps tasks from an earlier process.
                service.set(null, service.getName().equals(providerField) ? provider.get()
                        : keptServices.get(service).getClass().getDeclaredConstructor().newInstance());
            }
        }
        // Clearing the static instance field means the next getInstance is not handed the previous
        // process's manager.
        field(DownloadAndUploadManager.class, "instance").set(null, null);
        Intent intent = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        ServiceController<CloudStorageService> controller = Robolectric.buildService(CloudStorageService.class, intent).create();
        // send binds to this service, and each start replaces it.
        service = controller.get();
        return controller;
    }

    /** A request to the service, as the file manager sends it. */
    private void send(int what, MsgObj msg) throws Exception {
        // what carries the request code: 13 for the download and 30 for the unfinished-task query
        // in these tests.
        Message m = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msg);
        m.setData(data);
        m.replyTo = client;
        // Wrapping the IBinder returned by onBind in a Messenger queues m on the service's
        // handler; the looper must be idled for it to run.
        new Messenger(service.onBind(new Intent())).send(m);
    }

    /**
     * The do-while idles at least once even when millis is 0 or the condition already holds, which
     * is why restart can call idleUntil(() -> true, 0) as a single looper step.
     */
    private static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /**
     * Runs the main looper, then until the provider's database thread (the executor in the named
     * field) has done what was queued on it, and the results it posted are in.
     */
    private void settle(String dbExecutor) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Object provider = field(CloudServices.class, providerField).get(null);
        // An empty task is queued behind the earlier work on the database thread; once it is done,
        // everything submitted before it is done too.
        Future<?> queued = ((ExecutorService) field(provider.getClass(), dbExecutor).get(provider)).submit(() -> { });
        // Waits up to 10000 ms, idling the main looper meanwhile so that main-thread work the
        // database task depends on can run.
        idleUntil(queued::isDone, 10000);
        // A last idle delivers the results the executor posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A first process takes the download; its transfer is held back (the AsyncTasks wait) until it
     * shows on the transfer screen, whose button pauses it if asked; then that process ends. The
     * screen of the next process is given back, once that process has read its database.
     */
    private ProgressInfoActivity restart(String field, Supplier<CloudBase> provider, String dbExecutor, MsgObj download,
            boolean pause) throws Exception {
        // Set before start, so that start puts the given provider into this field.
        providerField = field;
        ServiceController<CloudStorageService> first = start(provider);
        settle(dbExecutor);
        ActivityController<ProgressInfoActivity> screen = Robolectric.buildActivity(ProgressInfoActivity.class).setup();
        ListView rows = (ListView) screen.get().findViewById(IdRes.progressbarList);
        List<Runnable> held = new ArrayList<Runnable>();
        // From here on, every AsyncTask execution is appended to held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        send(13, download);
        // Up to 200 rounds of one looper step each. While the screen has no row, each round runs
        // the oldest held task. The loop stops as soon as a row shows, leaving the later tasks
        // held, so the transfer is cut off before it completes.
        for (int i = 0; i < 200 && rows.getAdapter().getCount() == 0; i++) {
            idleUntil(() -> true, 0);
            if (rows.getAdapter().getCount() == 0 && !held.isEmpty()) {
                held.remove(0).run();
            }
        }
        if (pause) {
            // Pauses the first row's transfer while its remaining work is still held.
            rows.getAdapter().getView(0, null, rows).findViewById(IdRes.pause_or_resume_btn).performClick();
        }
        // Lets the database thread record the task's state before the first process ends.
        settle(dbExecutor);
        // The screen and then the service are destroyed. The tasks left in held are never run, so
        // the first process stops with the transfer unfinished.
        screen.pause().stop().destroy();
        first.destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);

        // Second process: new providers and a new manager, with settle giving it time to read its
        // database.
        start(provider);
        settle(dbExecutor);
        // The new screen is built only after the reload, so it lists what the new service
        // restored.
        return Robolectric.buildActivity(ProgressInfoActivity.class).setup().get();
    }

    /** The screen lists the paused download; its resume button finishes it into the file. */
    private void resumeFromTheScreen(ProgressInfoActivity activity, File file) throws Exception {
        ListView rows = (ListView) activity.findViewById(IdRes.progressbarList);
        // Up to 2000 ms for the reloaded row to show.
        idleUntil(() -> rows.getAdapter().getCount() > 0, 2000);
        assertEquals(1, rows.getAdapter().getCount());
        // The test expects status 3 in the group's progress entry for the paused transfer. The
        // file must not exist yet, so nothing was written before the pause.
        assertEquals(3, activity.progressMap.get(activity.groupIds.get(0)).status);
        assertFalse(file.exists());

        rows.getAdapter().getView(0, null, rows).findViewById(IdRes.pause_or_resume_btn).performClick();
        // Waits up to 20000 ms for both conditions: the full file on disk and the row gone from
        // the screen.
        idleUntil(() -> file.length() == content.length && rows.getAdapter().getCount() == 0, 20000);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertEquals(0, rows.getAdapter().getCount());
    }

    /** A Dropbox download of cloud/big.bin into the folder "local". */
    private MsgObj dropboxDownload() throws Exception {
        File cloud = folder.newFolder("cloud");
        // The server accepts tok and sec, the values inside DROPBOX_TOKEN.
        DropboxApiServer server = new DropboxApiServer(cloud, "tok", "sec");
        servers.add(server::stop);
        System.setProperty("dropbox.api.server", server.url());
        shadowOf(AccountManager.get(app)).addAuthenticator("com.dropbox.android.account");
        AccountManager.get(app).addAccountExplicitly(new Account("user", "com.dropbox.android.account"), null, null);
        // Seed 7 makes this test's content differ from the Drive and web storage tests.
        new Random(7).nextBytes(content);
        Files.write(new File(cloud, "big.bin").toPath(), content);
        MsgObj.StorageObj storage = new MsgObj.StorageObj(3, "user", DROPBOX_TOKEN);
        storage.setStorageName("Dropbox");
        MsgObj download = new MsgObj(storage);
        // Only the name and the destination are set here; unlike the other providers' requests, it
        // has no file id or path object.
        download.setFileObjs(new FileObj[] {new FileObj("big.bin", "/", false, content.length, 0, "-WR", false)});
        File local = folder.newFolder("local");
        download.setDstFileObj(new FileObj(local.getName(), local.getParent(), true, 0, 0, "DWR", false));
        return download;
    }

    @Test
    public void aPausedDownloadIsListedAfterARestartAndResumes() throws Exception {
        MsgObj download = dropboxDownload();
        // Dropbox's provider field and its dbExecutor, with the pause requested.
        ProgressInfoActivity activity = restart("dropBoxService", DropBox::new, "dbExecutor", download, true);

        // request 30 of the file manager is answered with the paused task
        send(30, new MsgObj(download.getStorageObj()));
        idleUntil(() -> !replies.isEmpty(), 2000);
        // The answer to request 30 arrives with what = 130.
        assertEquals(130, replies.get(0).what);
        // unFinishTaskObjs is private, so it is read by reflection; it must hold one entry, for
        // big.bin, with status 3.
        Object[] tasks = (Object[]) field(MsgObj.class, "unFinishTaskObjs").get(replies.get(0).obj);
        assertEquals(1, tasks.length);
        assertEquals("big.bin", field(MsgObj.UnFinishTaskObj.class, "fileName").get(tasks[0]));
        assertEquals(3, field(MsgObj.UnFinishTaskObj.class, "status").get(tasks[0]));

        resumeFromTheScreen(activity, new File(folder.getRoot(), "local/big.bin"));
    }

    @Test
    public void aDownloadCutOffByTheEndOfTheProcessGoesOnAfterARestart() throws Exception {
        // Without a pause, the first process ends with its held work never run; the test then
        // expects the second process to finish the download without any click.
        restart("dropBoxService", DropBox::new, "dbExecutor", dropboxDownload(), false);

        File file = new File(folder.getRoot(), "local/big.bin");
        // No interaction with the screen: the reload alone must complete the file within 20000 ms.
        idleUntil(() -> file.length() == content.length, 20000);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    /** Drive keeps a task's state (it kept its retry count in the state column). */
    @Test
    public void aPausedDriveDownloadStaysPausedAfterARestart() throws Exception {
        String account = "user@gmail.com";
        File drive = folder.newFolder("drive");
        DriveServer server = new DriveServer(drive, account);
        servers.add(server::stop);
        server.consent();
        System.setProperty("googleapis.server", server.url());
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        new Random(1).nextBytes(content);
        Files.write(new File(drive, "a.bin").toPath(), content);
        server.share(new File(drive, "a.bin"));
        FileObj remote = new FileObj("a.bin", "/", false, content.length, 0, "-WR", false);
        // The id comes from the stub's listing, fetched through the provider's own Drive client.
        remote.setFileId(new GoogleDrive().createDriveService(app, account).files().list()
                .setQ("sharedWithMe").execute().getItems().get(0).getId());
        File local = folder.newFolder("local");
        FileObj target = new FileObj(local.getName(), local.getParent(), true, 0, 0, "DWR", false);
        MsgObj download = new MsgObj(new MsgObj.StorageObj(2, account, null));
        // For Drive the storage name is the account itself, unlike "Dropbox" in the Dropbox
        // request.
        download.getStorageObj().setStorageName(account);
        download.setFileObjs(new FileObj[] {remote});
        download.setFileObjPath(target);
        download.setDstFileObj(target);

        // The same flow as the Dropbox pause test, using the googleDriveService field and its
        // dbExecutor.
        resumeFromTheScreen(restart("googleDriveService", GoogleDrive::new, "dbExecutor", download, true), new File(local, "a.bin"));
    }

    /** The web storage's pause button pauses (it resumed), and a running task is in state 1 (it was 4). */
    @Test
    public void aPausedWebStorageDownloadStaysPausedAfterARestart() throws Exception {
        WebStorageServer server = new WebStorageServer(folder.newFolder("server"));
        servers.add(server::stop);
        server.addUser("mia@example.com", "Secret1");
        // account.server is set before the sign-in below, so AwsLogin reaches the stub.
        System.setProperty("account.server", server.url());
        // The token is taken from the sign-in result's bundle and passed as the StorageObj's third
        // argument.
        String token = new AwsLogin(app).authenticate("mia@example.com", "Secret1").getString("com.teltario.asusservice.aws");
        shadowOf(AccountManager.get(app)).addAuthenticator("com.teltario.account.asusservice");
        AccountManager.get(app).addAccountExplicitly(new Account("mia@example.com", "com.teltario.account.asusservice"), null, null);
        new Random(2).nextBytes(content);
        File remote = new File(server.folderOf("mia@example.com"), "big.bin");
        Files.write(remote.toPath(), content);
        FileObj entry = new FileObj("big.bin", "/", false, content.length, 0, "-WR", false);
        // The file id comes from the stub, so the request names the file the server holds.
        entry.setFileId(server.idOf(remote));
        File local = folder.newFolder("local");
        FileObj target = new FileObj(local.getName(), local.getParent(), true, 0, 0, "DWR", false);
        // Only this target gets a full path; the other downloads leave it unset.
        target.setFullPath(local.getPath());
        MsgObj download = new MsgObj(new MsgObj.StorageObj(5, "mia@example.com", token));
        download.setFileObjs(new FileObj[] {entry});
        download.setFileObjPath(target);
        download.setMsgId("m1");

        try {
            // This provider's database executor is in the field singleThreadExecutor, not
            // dbExecutor.
            resumeFromTheScreen(restart("asusWebStorageService", AsusWebStorage::new, "singleThreadExecutor", download, true), new File(local, "big.bin"));
        } finally {
            // account.server is cleared here rather than in tearDown, so it is removed even when
            // an assertion fails.
            System.clearProperty("account.server");
        }
    }
}
