/*
 * Robolectric tests that bind the cloud-storage service and send it Messenger requests for storage
 * type 2 under a fresh account, then check the replies against a local DriveServer whose folder
 * each test fills on disk. setUp points the "googleapis.server" system property at the stub,
 * clears two static fields of GoogleDriveService, binds the service and registers the account with
 * the shadow AccountManager. Requests go out through send and ask. Replies reach a main-looper
 * handler and are collected by await, which idles that looper until enough have come. A test
 * either calls server.consent() first or, after a send, drives the consent page through
 * answerConsent.
 */
package com.teltario.service.cloudstorage.googleDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.ViewGroup;

import com.google.android.gms.auth.AuthConsentActivity;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The Google Drive handler (type 2) answers the file manager's requests, sent to the cloud-storage
 * service bound through its intent, from the Drive server's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveServiceTest {
    /**
     * Static because replyHandler, which fills it, is static; setUp clears it and await clears it
     * after each read, so stale replies never carry into the next request.
     */
    private static final List<Message> replies = new ArrayList<>();
    /**
     * Bound to the main looper, so replies are only handled while the test idles that looper. A
     * copy is stored because the looper recycles the delivered message once handleMessage returns.
     */
    private static final Handler replyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    };
    private static int accounts;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DriveServer server;
    private Messenger service;
    private Messenger client;
    private String account;

    @Before
    public void setUp() throws Exception {
        account = "user" + (++accounts) + "@gmail.com";
        server = new DriveServer(folder.getRoot(), account);
        // tearDown clears this again, so the next test's setUp points it at that test's own
        // server.
        System.setProperty("googleapis.server", server.url());
        replies.clear();
        // The handler is one per process and keeps the first service and context it is given:
        // this test's service makes a new one.
        for (String name : new String[] {"instance", "clientMessenger"}) {
            Field field = GoogleDriveService.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null static value leaves the handler to be built anew; if either field is renamed,
            // getDeclaredField throws and setUp fails.
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        // create() runs the service's onCreate before onBind, and the binder it returns is the
        // only path the tests use to reach the handler.
        service = new Messenger(Robolectric.buildService(CloudStorageService.class, intent).create().get().onBind(intent));
        client = new Messenger(replyHandler);
        // The account type is Google's, and the name matches the one every request carries, so the
        // handler can find it on the device.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("googleapis.server");
    }

    private MsgObj request(FileObj... files) {
        // Storage type 2 with this test's account and no token string. The first file, or null
        // when none is given, is also set as the single target.
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(2, account, null));
        msg.setFileObjs(files);
        msg.setFileObj(files.length > 0 ? files[0] : null);
        return msg;
    }

    private static FileObj id(String fileId) {
        // Only the id matters to these requests: the name is empty, the path is "/" and the
        // directory flag is set even for files.
        FileObj file = new FileObj("", "/", true, 0, 0, "DWR", false);
        file.setFileId(fileId);
        return file;
    }

    private Message ask(int what, MsgObj msg) throws Exception {
        return ask(what, msg, 1);
    }

    /** Sends a request (a client code of the service) and gives its last reply, once count replies came. */
    private Message ask(int what, MsgObj msg, int count) throws Exception {
        send(what, msg);
        return await(count);
    }

    private void send(int what, MsgObj msg) throws Exception {
        // replyTo must be set on every request, or the service has no messenger to answer to.
        Message request = Message.obtain(null, what, msg);
        request.replyTo = client;
        service.send(request);
    }

    private Message await(int count) throws Exception {
        // A ten-second budget. If fewer than count replies come by then, replies.get(count - 1)
        // throws IndexOutOfBoundsException instead of failing an assertion.
        long end = System.currentTimeMillis() + 10000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Message last = replies.get(count - 1);
        // Every stored reply is dropped, including any that came beyond count, so the next await
        // starts from zero.
        replies.clear();
        return last;
    }

    private List<String> names(MsgObj page) {
        List<String> names = new ArrayList<>();
        // A reply with no file list counts as empty. Folders get a trailing "/", and the sort uses
        // natural String order, so uppercase names come first: "Docs/" sorts before "b.png".
        for (FileObj f : page.getFileObjs() == null ? new FileObj[0] : page.getFileObjs()) {
            names.add(f.getFileName() + (f.getIsDirectory() ? "/" : ""));
        }
        names.sort(null);
        return names;
    }

    private Message list(String folderId, String category) throws Exception {
        MsgObj msg = request(id(folderId));
        // The tests use categories "0" to "3". The assertions show "0" as the folder's normal
        // content, "1" starred, "2" trash and "3" shared items.
        msg.setCategory(category);
        return ask(8, msg);
    }

    private String idOf(String name) throws Exception {
        MsgObj msg = request();
        msg.setKeyword(name);
        // Search request 20 with no target file, as request() is called with no files; the first
        // exact name match wins, and no match throws an AssertionError carrying the name.
        for (FileObj f : ((MsgObj) ask(20, msg).obj).getFileObjs()) {
            if (f.getFileName().equals(name)) {
                return f.getFileId();
            }
        }
        throw new AssertionError(name);
    }

    /** The authorization page that the handler opened: its consent page answers with the given button. */
    private void answerConsent(String button) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        // The authorization activity is started asynchronously by the handler, so the looper is
        // idled until it shows up, for at most ten seconds.
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // getNextStartedActivity consumes the intent, unlike the peek above, so a later call will
        // not see it again.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GoogleDriveAuthentication.class.getName(), started.getComponent().getClassName());
        ActivityController<GoogleDriveAuthentication> auth = Robolectric.buildActivity(GoogleDriveAuthentication.class, started).create();
        // The authorization activity starts the consent page for a result; that intent is replayed
        // here as a real consent activity.
        Intent consentIntent = shadowOf(auth.get()).getNextStartedActivityForResult().intent;
        Activity consent = Robolectric.buildActivity(AuthConsentActivity.class, consentIntent).create().get();
        ViewGroup page = (ViewGroup) ((ViewGroup) consent.findViewById(android.R.id.content)).getChildAt(0);
        // The consent layout's children are the buttons: index 1 is clicked for "Allow" and index
        // 2 for any other label, so "Deny" takes child 2.
        page.getChildAt(button.equals("Allow") ? 1 : 2).performClick();
        // Feeds the consent page's result back to the authorization activity, which is what
        // releases or refuses the waiting requests.
        shadowOf(auth.get()).receiveResult(consentIntent, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        auth.destroy();
    }

    @Test
    public void firstRequestAsksForConsentAndIsAnsweredAfterIt() throws Exception {
        Files.write(folder.newFile("a.txt").toPath(), "a".getBytes());

        // No server.consent() here, so this listing is held until consent is given; answerConsent
        // has to follow the send.
        send(8, request(id("root")));
        answerConsent("Allow");

        MsgObj page = (MsgObj) await(1).obj;
        assertEquals(1, page.getResultCode());
        assertEquals(Arrays.asList("a.txt"), names(page));
    }

    @Test
    public void refusedConsentAnswersTheWaitingRequestsWithError108() throws Exception {
        send(8, request(id("root")));
        send(19, request());
        answerConsent("Deny");

        // Both held requests are answered once consent is refused. await(2) returns the second,
        // the reply to request 19, whose reply code 103 is checked.
        Message usage = await(2);
        assertEquals(103, usage.what);
        assertEquals(108, ((MsgObj) usage.obj).getErrorCode());
    }

    @Test
    public void expiredTokenIsRenewedAndRevokedConsentOpensTheAuthorizationPageAgain() throws Exception {
        server.consent();
        assertEquals(1, ((MsgObj) list("root", "0").obj).getResultCode());

        // The tokens are invalidated on the server between two listings; the second listing still
        // succeeds, with no consent page involved.
        server.expireTokens();
        assertEquals(1, ((MsgObj) list("root", "0").obj).getResultCode());

        server.revoke();
        // After revocation, a plain list() would wait for a consent page that no one answers, so
        // send is used and the page is answered first.
        send(8, request(id("root")));
        answerConsent("Allow");
        assertEquals(1, ((MsgObj) list("root", "0").obj).getResultCode());
    }

    @Test
    public void listsMyDriveStarredSharedAndTrash() throws Exception {
        server.consent();
        File docs = folder.newFolder("Docs");
        Files.write(new File(docs, "a.txt").toPath(), "a".getBytes());
        File photo = folder.newFile("b.png");
        ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        File old = folder.newFile("c.txt");
        server.star(photo);
        server.share(docs);
        server.trash(old);

        // Category "0" of root lists Docs and b.png, but not the trashed c.txt.
        MsgObj root = (MsgObj) list("root", "0").obj;
        assertEquals(Arrays.asList("Docs/", "b.png"), names(root));
        assertTrue(root.isEndPage());
        assertEquals(Arrays.asList("b.png"), names((MsgObj) list("root", "1").obj));
        assertEquals(Arrays.asList("c.txt"), names((MsgObj) list("root", "2").obj));
        assertEquals(Arrays.asList("Docs/"), names((MsgObj) list("root", "3").obj));
        // Server order is not assumed, so the id is taken from whichever of the two entries is the
        // folder.
        String docsId = root.getFileObjs()[root.getFileObjs()[0].getIsDirectory() ? 0 : 1].getFileId();
        assertEquals(Arrays.asList("a.txt"), names((MsgObj) list(docsId, "0").obj));

        Message missing = list("nothing", "0");
        assertEquals(-1, ((MsgObj) missing.obj).getResultCode());
        assertEquals(201, ((MsgObj) missing.obj).getErrorCode());
    }

    @Test
    public void aFolderOfMoreThanAPageIsListedInPages() throws Exception {
        server.consent();
        // 201 files: the second and last reply is page 2 holding 1 file, so the first page holds
        // 200.
        for (int i = 0; i < 201; i++) {
            folder.newFile("f" + i + ".txt");
        }

        MsgObj msg = request(id("root"));
        msg.setCategory("0");
        send(8, msg);
        MsgObj last = (MsgObj) await(2).obj;
        assertEquals(2, last.getPageNum());
        assertTrue(last.isEndPage());
        assertEquals(1, last.getFileObjs().length);
    }

    @Test
    public void fileInfoAndThumbnail() throws Exception {
        server.consent();
        File docs = folder.newFolder("Docs");
        // A 400x200 picture whose thumbnail comes back 220 pixels wide; its parent name is "Docs"
        // because it sits in that folder.
        ImageIO.write(new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(docs, "b.png"));
        String photoId = idOf("b.png");

        Message info = ask(10, request(id(photoId)));
        assertEquals(106, info.what);
        FileObj file = ((MsgObj) info.obj).getFileObj();
        assertEquals(1, ((MsgObj) info.obj).getResultCode());
        assertEquals("Docs", file.getParentName());
        assertFalse(file.getIsDirectory());

        Message thumb = ask(11, request(id(photoId)));
        assertEquals(107, thumb.what);
        assertEquals(1, ((MsgObj) thumb.obj).getResultCode());
        assertEquals(220, ((MsgObj) thumb.obj).getFileObj().getThumbnail().getWidth());
    }

    @Test
    public void createsRenamesAndDeletes() throws Exception {
        server.consent();
        // For create, the single file obj is the new folder's name and the file obj path is the
        // parent folder.
        MsgObj create = request(new FileObj("New", "/", true, 0, 0, "DWR", false));
        create.setFileObjPath(id("root"));
        Message created = ask(16, create);
        assertEquals(111, created.what);
        assertEquals(1, ((MsgObj) created.obj).getResultCode());
        assertTrue(new File(folder.getRoot(), "New").isDirectory());
        String newId = idOf("New");

        MsgObj rename = request(new FileObj("Renamed", "/", true, 0, 0, "DWR", false));
        // For rename, the file list carries the new name while the single target is replaced by
        // the folder's id.
        rename.setFileObj(id(newId));
        assertEquals(1, ((MsgObj) ask(18, rename).obj).getResultCode());
        assertTrue(new File(folder.getRoot(), "Renamed").isDirectory());

        Message deleted = ask(17, request(id(newId)));
        assertEquals(112, deleted.what);
        assertEquals(1, ((MsgObj) deleted.obj).getResultCode());
        assertFalse(new File(folder.getRoot(), "Renamed").exists());
    }

    @Test
    public void copiesAndMovesOnTheServer() throws Exception {
        server.consent();
        File docs = folder.newFolder("Docs");
        File backup = folder.newFolder("Backup");
        Files.write(new File(docs, "a.txt").toPath(), "aaa".getBytes());
        Files.write(new File(docs, "b.txt").toPath(), "b".getBytes());
        FileObj dest = id(idOf("Backup"));

        MsgObj copy = request(id(idOf("a.txt")));
        copy.setFileObjPath(dest);
        copy.setCopyType("0");
        // Copy and move each send two replies and the second is checked; copy type "0" leaves
        // a.txt in Docs, while "1" removes b.txt from it.
        assertEquals(1, ((MsgObj) ask(14, copy, 2).obj).getResultCode());
        MsgObj move = request(id(idOf("b.txt")));
        move.setFileObjPath(dest);
        move.setCopyType("1");
        assertEquals(1, ((MsgObj) ask(14, move, 2).obj).getResultCode());

        assertTrue(new File(docs, "a.txt").exists() && new File(backup, "a.txt").exists());
        assertTrue(!new File(docs, "b.txt").exists() && new File(backup, "b.txt").exists());
    }

    @Test
    public void searchesByNameInAFolderAndAllMedia() throws Exception {
        server.consent();
        File docs = folder.newFolder("Docs");
        new File(docs, "Sub").mkdir();
        Files.write(new File(docs, "Sub/report 1.txt").toPath(), "r".getBytes());
        Files.write(folder.newFile("report 2.txt").toPath(), "r".getBytes());
        ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(docs, "p.png"));

        MsgObj all = request();
        // The uppercase keyword still finds lowercase names, and with no folder given the search
        // also reaches Docs/Sub.
        all.setKeyword("REPORT");
        assertEquals(Arrays.asList("report 1.txt", "report 2.txt"), names((MsgObj) ask(20, all).obj));
        MsgObj inDocs = request(id(idOf("Docs")));
        inDocs.setKeyword("report");
        // With Docs as the target, only the file under Docs/Sub matches; "report 2.txt" at the
        // root is left out.
        assertEquals(Arrays.asList("report 1.txt"), names((MsgObj) ask(20, inDocs).obj));

        MsgObj images = request();
        // Argument "102" returns only the picture, while the non-numeric argument "image" on the
        // same message gives error 5.
        images.setArgument("102");
        Message media = ask(24, images);
        assertEquals(119, media.what);
        assertEquals(Arrays.asList("p.png"), names((MsgObj) media.obj));
        images.setArgument("image");
        assertEquals(5, ((MsgObj) ask(24, images).obj).getErrorCode());
    }

    @Test
    public void storageUsage() throws Exception {
        server.consent();

        // Request 19 is answered with code 103, result 1 and error code 0.
        Message usage = ask(19, request());
        assertEquals(103, usage.what);
        assertEquals(1, ((MsgObj) usage.obj).getResultCode());
        assertEquals(0, ((MsgObj) usage.obj).getErrorCode());
    }
}
