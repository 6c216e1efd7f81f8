/*
 * Binds the cloud-storage service the way a client does: it builds the service with its class
 * intent and wraps the onBind binder in a Messenger. It then sends numbered request codes for type
 * 5 storage to a local web-storage stub that serves a per-user folder under the temp root. setUp
 * registers a user on the stub, points the account server property at it, and signs in to get the
 * token JSON that requests carry. ask sends a request with a reply messenger on the main looper
 * and idles the looper until the expected number of replies arrives or ten seconds pass. Tests
 * check both the reply fields and the files in the user's folder.
 */
package com.teltario.service.cloudstorage.fileops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.asuscloud.client.AwsLogin;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.WebStorageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The web storage's handler (type 5) answers the requests that a client sends the cloud-storage
 * service (its client codes), from the web-storage server's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AsusWebStorageHandlerTest {
    private final List<Message> replies = new ArrayList<>();
    private final Handler replyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message after handleMessage returns, so a copy is kept instead
            // of the original.
            replies.add(Message.obtain(msg));
        }
    };

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private WebStorageServer server;
    private Messenger service;
    private String token;
    private File home;

    @Before
    public void setUp() throws Exception {
        server = new WebStorageServer(folder.getRoot());
        server.addUser("mia@example.com", "Secret1");
        System.setProperty("account.server", server.url());
        // the account's sign-in hands the handler its token as this JSON
        token = new AwsLogin(RuntimeEnvironment.getApplication()).authenticate("mia@example.com", "Secret1")
                .getString("com.teltario.asusservice.aws");
        // The user's folder on the stub; every test builds its files here.
        home = server.folderOf("mia@example.com");
        replies.clear();
        // the file manager's way in: the service bound through its intent
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        // The binder from onBind becomes the Messenger that every request is sent through.
        service = new Messenger(Robolectric.buildService(CloudStorageService.class, intent).create().get().onBind(intent));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("account.server");
    }

    /**
     * With no files, the file object is null, as in the usage and token-check requests.
     */
    private MsgObj request(String token, FileObj... files) {
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(5, "mia@example.com", token));
        msg.setFileObjs(files);
        msg.setFileObj(files.length > 0 ? files[0] : null);
        return msg;
    }

    /**
     * Always puts the entry at "/", so it fits only files directly in home, which is every file
     * the tests pass to it; the id comes from the stub.
     */
    private FileObj entry(File file) {
        FileObj obj = new FileObj(file.getName(), "/", file.isDirectory(), file.length(), 0, "-WR", false);
        obj.setFileId(server.idOf(file));
        return obj;
    }

    /** Sends a client request (the service's code) and gives its replies, once count came. */
    private List<Message> ask(int what, MsgObj msg, int count) throws Exception {
        // The request has no target handler, only the code in what and the MsgObj in obj.
        Message request = Message.obtain(null, what, msg);
        request.replyTo = new Messenger(replyHandler);
        service.send(request);
        long end = System.currentTimeMillis() + 10000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<Message> got = new ArrayList<>(replies);
        replies.clear();
        // An exact count is asserted, so both missing replies and extra replies that came in
        // before the clear fail here.
        assertEquals(count, got.size());
        return got;
    }

    /**
     * For requests answered by exactly one reply.
     */
    private MsgObj ask(int what, MsgObj msg) throws Exception {
        return (MsgObj) ask(what, msg, 1).get(0).obj;
    }

    /** A reply's field that no reader of the storage object has a getter for yet. */
    private static Object field(Object obj, String name) throws Exception {
        java.lang.reflect.Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * Directories get a trailing slash, for example "Docs/ in /Docs".
     */
    private static List<String> names(MsgObj page) {
        List<String> names = new ArrayList<>();
        for (FileObj f : page.getFileObjs()) {
            names.add(f.getFileName() + (f.getIsDirectory() ? "/" : "") + " in " + f.getFullPath());
        }
        return names;
    }

    @Test
    public void listsTheTopFolderAndGivesAnEntrysInfo() throws Exception {
        new File(home, "Docs").mkdir();
        Files.write(new File(home, "a.txt").toPath(), "hello".getBytes());

        // Code 8 lists the top folder; its reply comes back with what = 104.
        Message listed = ask(8, request(token, new FileObj("", "/", true, 0, 0, "DWR", false)), 1).get(0);
        MsgObj page = (MsgObj) listed.obj;
        assertEquals(104, listed.what);
        assertEquals(1, page.getResultCode());
        assertTrue(page.isEndPage());
        assertEquals(Arrays.asList("Docs/ in /Docs", "a.txt in /a.txt"), names(page));

        // Asks code 10 for the second listed entry, a.txt. "hello" gives a size of 5, and its
        // parent id must equal home's id.
        MsgObj info = ask(10, request(token, page.getFileObjs()[1]));
        assertEquals(1, info.getResultCode());
        assertEquals("a.txt", info.getFileObj().getFileName());
        assertEquals(5.0, info.getFileObj().getFileSize(), 0);
        assertEquals(server.idOf(home), info.getFileObj().getParentId());
    }

    @Test
    public void createsRenamesAndDeletesAFolder() throws Exception {
        FileObj made = new FileObj("New", "/", true, 0, 0, "DWR", false);
        // Code 16 creates the folder; the reply's first file object carries the id the stub
        // assigned.
        MsgObj created = ask(16, request(token, made));
        assertEquals(1, created.getResultCode());
        assertTrue(new File(home, "New").isDirectory());
        assertEquals(server.idOf(new File(home, "New")), created.getFileObjs()[0].getFileId());

        // For a rename (code 18), the file objects carry the new name and the file object carries
        // the entry being renamed.
        MsgObj rename = request(token, new FileObj("Old", "/", true, 0, 0, "DWR", false));
        rename.setFileObj(created.getFileObjs()[0]);
        assertEquals(1, ask(18, rename).getResultCode());
        assertTrue(new File(home, "Old").isDirectory() && !new File(home, "New").exists());

        // Code 17 deletes.
        assertEquals(1, ask(17, request(token, entry(new File(home, "Old")))).getResultCode());
        assertFalse(new File(home, "Old").exists());
    }

    @Test
    public void copiesAFolderAndMovesAFileWithProgress() throws Exception {
        File docs = new File(home, "Docs");
        new File(docs, "Inner").mkdirs();
        Files.write(new File(docs, "Inner/a.txt").toPath(), "a".getBytes());
        Files.write(new File(home, "b.txt").toPath(), "b".getBytes());
        File backup = new File(home, "Backup");
        backup.mkdir();

        MsgObj copy = request(token, entry(docs));
        copy.setFileObj(entry(backup));
        // Argument "0" asks for a copy. Four replies are expected: the first has result 2, the
        // third carries the copy size, and the fourth has the final result 1.
        copy.setArgument("0");
        List<Message> copied = ask(14, copy, 4);
        assertEquals(2, ((MsgObj) copied.get(0).obj).getResultCode());
        assertEquals(3.0, ((MsgObj) copied.get(2).obj).getCopySize(), 0);
        assertEquals(1, ((MsgObj) copied.get(3).obj).getResultCode());
        assertArrayEquals("a".getBytes(), Files.readAllBytes(new File(backup, "Docs/Inner/a.txt").toPath()));
        // A copy leaves the source in place.
        assertTrue(new File(docs, "Inner/a.txt").exists());

        MsgObj move = request(token, entry(new File(home, "b.txt")));
        move.setFileObj(entry(backup));
        // Argument "1" asks for a move, answered by two replies. The source must then be gone from
        // home.
        move.setArgument("1");
        assertEquals(1, ((MsgObj) ask(14, move, 2).get(1).obj).getResultCode());
        assertTrue(new File(backup, "b.txt").exists() && !new File(home, "b.txt").exists());
    }

    @Test
    public void searchesNamesUnderAFolderAndAllMediaByKind() throws Exception {
        File docs = new File(home, "Docs");
        docs.mkdir();
        Files.write(new File(docs, "Report.txt").toPath(), "r".getBytes());
        Files.write(new File(home, "report-old.txt").toPath(), "o".getBytes());
        Files.write(new File(home, "beach.jpg").toPath(), "j".getBytes());
        Files.write(new File(docs, "song.mp3").toPath(), "s".getBytes());

        MsgObj byName = request(token, entry(docs));
        // The search runs under Docs, so report-old.txt in home is not found, while Report.txt
        // matches despite its capital letter.
        byName.setArgument("report");
        MsgObj found = ask(20, byName);
        assertEquals(1, found.getResultCode());
        assertEquals(Arrays.asList("Report.txt in /Report.txt"), names(found));

        MsgObj images = request(token);
        // Code 24 searches all media by the kind given as the argument. Its reply has what = 119
        // and holds only the jpg, not the mp3.
        images.setArgument("102");
        Message media = ask(24, images, 1).get(0);
        assertEquals(119, media.what);
        assertEquals(Arrays.asList("beach.jpg in /beach.jpg"), names((MsgObj) media.obj));
    }

    @Test
    public void givesThumbnailsDownloadAddressesAndStorageUsage() throws Exception {
        File photo = new File(home, "photo.png");
        // A real 200 × 100 PNG, so the thumbnail request has an image to scale.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
        File text = new File(home, "t.txt");
        Files.write(text.toPath(), "content".getBytes());

        MsgObj thumb = ask(11, request(token, entry(photo)));
        assertEquals(1, thumb.getResultCode());
        assertNotNull(thumb.getFileObj().getThumbnail());

        MsgObj uri = ask(26, request(token, entry(text)));
        assertEquals(1, uri.getResultCode());
        // The returned source URI is opened directly and must serve the file's bytes.
        try (InputStream in = new URL(uri.getFileObjs()[0].getSourceUri()).openStream()) {
            assertEquals("content", new String(in.readAllBytes()));
        }

        // 100 MB capacity, expected back as 100 << 20 = 104857600 bytes of total quota.
        server.capacityMb = 100;
        MsgObj usage = ask(19, request(token));
        assertEquals(1, usage.getResultCode());
        assertEquals(100L << 20, field(usage.getStorageObj(), "totalQuota"));
        assertEquals(1L << 20, field(usage.getStorageObj(), "usedQuota"));
    }

    @Test
    public void refusedTokenAndMissingEntryAreMappedErrors() throws Exception {
        // Swaps only the token value inside the sign-in JSON, leaving the rest valid.
        String refused = token.replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"other\"");
        MsgObj listed = ask(8, request(refused, new FileObj("", "/", true, 0, 0, "DWR", false)));
        assertEquals(-1, listed.getResultCode());
        assertEquals(2, listed.getErrorCode());

        // The token check (code 28) itself succeeds with result 1 and reports the refusal through
        // tokenInvalidate.
        MsgObj check = ask(28, request(refused));
        assertEquals(1, check.getResultCode());
        assertEquals(true, field(check.getStorageObj(), "tokenInvalidate"));
        assertEquals(false, field(ask(28, request(token)).getStorageObj(), "tokenInvalidate"));

        FileObj gone = new FileObj("gone.txt", "/", false, 0, 0, "-WR", false);
        // An id the stub never issued, so the entry does not exist.
        gone.setFileId("42");
        MsgObj info = ask(10, request(token, gone));
        assertEquals(-1, info.getResultCode());
        assertEquals(103, info.getErrorCode());

        // A token that is not JSON at all gives error code 4.
        assertEquals(4, ask(8, request("not json", gone)).getErrorCode());
    }
}
