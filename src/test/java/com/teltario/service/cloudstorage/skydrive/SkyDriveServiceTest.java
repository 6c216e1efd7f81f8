/*
 * Robolectric tests that bind the cloud-storage service and send it requests for storage type 4,
 * each carrying a token JSON. The stub OneDriveServer serves a temporary folder, takes the token
 * "tok" and has a quota of 1000000. setUp points "live.api.server" at the stub, clears
 * SkyDriveService's static handler and binds the service. ask builds each request, waits on the
 * main looper for the expected number of replies and asserts that exactly that many came. tearDown
 * waits for the TaskScheduler's three tiers to get their slots back before stopping the server,
 * because those counters are static and outlive the test.
 */
package com.teltario.service.cloudstorage.skydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.OneDriveServer;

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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * The OneDrive handler (type 4) answers the requests that clients send the cloud-storage service
 * (bound through its intent, client codes), from the Live REST server's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveServiceTest {
    /**
     * Filled only while the test idles the main looper; a copy is stored because the looper
     * recycles each message after handleMessage.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private OneDriveServer server;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        // The second argument is the token the stub accepts and the third is the quota that
        // request 19 reports as totalQuota.
        server = new OneDriveServer(folder.getRoot(), "tok", 1000000);
        System.setProperty("live.api.server", server.url());
        resetHandler();
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.teltario.service.cloudstorage.CloudStorageService");
        service = new Messenger(Robolectric.buildService(CloudStorageService.class, intent).create().get().onBind(intent));
    }

    /** The handler is one per process and keeps the first service handler it is given. */
    private static void resetHandler() throws Exception {
        Field instance = SkyDriveService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the finished tasks give their slots back: the tiers' slots are shared by every test. */
    @After
    public void tearDown() throws Exception {
        // One ten-second budget covers all three tiers together; when it runs out, the loop stops
        // without failing the test.
        long end = System.currentTimeMillis() + 10000;
        for (String tier : new String[] {"primary", "secondary", "tertiary"}) {
            Field slots = TaskScheduler.class.getDeclaredField(tier + "AvailableSlots");
            slots.setAccessible(true);
            // Reads the static field named after the tier, e.g. primaryAvailableSlots, and idles
            // the looper until it is back to 5.
            while (slots.getInt(null) < 5 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        server.stop();
        System.clearProperty("live.api.server");
        // Cleared again so that the next test's service builds a new handler.
        resetHandler();
    }

    private static FileObj item(String id, String name) {
        // A non-directory item with only an id and a name. A null id is used where the item is a
        // new name, not an existing file.
        FileObj file = new FileObj(name, "", false, 0, 0, "-WR", false);
        file.setFileId(id);
        return file;
    }

    private Message ask(int what, String token, FileObj target, String argument, FileObj... files) throws Exception {
        return ask(what, token, target, argument, 1, files);
    }

    /** Sends a request (a client code) and gives its last reply, once count replies came. */
    private Message ask(int what, String token, FileObj target, String argument, int count, FileObj... files)
            throws Exception {
        // Token JSON with the access token, an expiry one hour ahead in milliseconds (now +
        // 3600000) and a refresh token of "r" + token, e.g. "rtok".
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(4, "user", "{\"ASUS_SKYDRIVER_TOKEN\":\"" + token
                + "\",\"ASUS_SKYDRIVER_EXPIRES_IN\":\"" + (System.currentTimeMillis() + 3600000)
                + "\",\"ASUS_SKYDRIVER_REFRESH_TOKEN\":\"r" + token + "\"}"));
        msg.setFileObj(target);
        // An empty file list is sent as null, not as an empty array.
        msg.setFileObjs(files.length == 0 ? null : files);
        msg.setArgument(argument);
        Message request = Message.obtain(null, what, msg);
        request.replyTo = client;
        service.send(request);
        long end = System.currentTimeMillis() + 10000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The reply is read before the count is checked: too few replies throw
        // IndexOutOfBoundsException, and too many fail the assertEquals.
        Message last = replies.get(count - 1);
        assertEquals(count, replies.size());
        replies.clear();
        return last;
    }

    private static List<String> names(MsgObj reply) {
        List<String> names = new ArrayList<>();
        // Unlike the other helpers, a null file list is not guarded and throws
        // NullPointerException.
        for (FileObj f : reply.getFileObjs()) {
            names.add(f.getFileName() + (f.getIsDirectory() ? "/" : ""));
        }
        names.sort(null);
        return names;
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField only finds fields declared on the object's own class, not inherited
        // ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void listsShowsInfoAndThumbnail() throws Exception {
        File docs = folder.newFolder("Docs");
        File photo = new File(docs, "pic.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);

        FileObj root = item("root", "");
        // The target id "root" is answered with the real server id of the temp folder as the
        // reply's own file id.
        Message top = ask(8, "tok", root, null);
        assertEquals(104, top.what);
        assertEquals(Arrays.asList("Docs/"), names((MsgObj) top.obj));
        assertEquals(server.id(folder.getRoot()), ((MsgObj) top.obj).getFileObj().getFileId());

        MsgObj info = (MsgObj) ask(10, "tok", item(server.id(photo), "pic.png"), null).obj;
        assertEquals(1, info.getResultCode());
        assertEquals("Docs", info.getFileObj().getParentName());
        // The source URI is built from the server url, "/v5.0/", the item id and "/content".
        assertEquals(server.url() + "/v5.0/" + server.id(photo) + "/content", info.getFileObj().getSourceUri());

        Message thumb = ask(11, "tok", item(server.id(photo), "pic.png"), null);
        assertEquals(107, thumb.what);
        assertEquals(1, ((MsgObj) thumb.obj).getResultCode());
        // A 300x200 picture gives a thumbnail 96 pixels wide.
        assertEquals(96, ((MsgObj) thumb.obj).getFileObj().getThumbnail().getWidth());
    }

    @Test
    public void createsRenamesCountsAndDeletes() throws Exception {
        // 300 zero bytes, which request 19 later reports as usedQuota 300.
        Files.write(folder.newFile("a.txt").toPath(), new byte[300]);
        FileObj root = item("root", "");

        assertEquals(1, ((MsgObj) ask(16, "tok", root, null, item(null, "New")).obj).getResultCode());
        assertTrue(new File(folder.getRoot(), "New").isDirectory());
        // Creating the same folder name a second time gives error 105.
        MsgObj again = (MsgObj) ask(16, "tok", root, null, item(null, "New")).obj;
        assertEquals(105, again.getErrorCode());

        // The file time is fixed and the default zone is moved to GMT+05:00 for the rename only.
        // The reply must still carry 1500000000000, so the time must not depend on the default
        // zone.
        new File(folder.getRoot(), "a.txt").setLastModified(1500000000000L);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        MsgObj renamed;
        try {
            renamed = (MsgObj) ask(18, "tok", item(server.id(new File(folder.getRoot(), "a.txt")), "a.txt"), null,
                    item(null, "b.txt")).obj;
        } finally {
            // Restored in finally so that a failing rename cannot leave the changed zone to later
            // tests.
            TimeZone.setDefault(zone);
        }
        assertEquals(1, renamed.getResultCode());
        assertEquals("b.txt", renamed.getFileObj().getFileName());
        assertEquals(1500000000000L, renamed.getFileObj().getLastModified());
        assertTrue(new File(folder.getRoot(), "b.txt").isFile());

        MsgObj usage = (MsgObj) ask(19, "tok", null, null).obj;
        assertEquals(1000000L, field(usage.getStorageObj(), "totalQuota"));
        assertEquals(300L, field(usage.getStorageObj(), "usedQuota"));

        // One id exists and "folder.gone" does not; the delete still answers result 1 and removes
        // New.
        MsgObj deleted = (MsgObj) ask(17, "tok", null, null, item(server.id(new File(folder.getRoot(), "New")), "New"),
                item("folder.gone", "Gone")).obj;
        assertEquals(1, deleted.getResultCode());
        assertFalse(new File(folder.getRoot(), "New").exists());
    }

    @Test
    public void argumentOneMovesAndZeroCopiesFoldersWithTheirFiles() throws Exception {
        File docs = folder.newFolder("Docs");
        File backup = folder.newFolder("Backup");
        Files.write(new File(docs, "a.txt").toPath(), new byte[100]);
        Files.write(new File(docs, "b.txt").toPath(), new byte[300]);
        FileObj target = item(server.id(backup), "Backup");

        // Copying the Docs folder with argument "0" gives four replies, the last with code 110.
        // Both files land under Backup/Docs and the originals stay.
        Message copied = ask(14, "tok", target, "0", 4, item(server.id(docs), "Docs"));
        assertEquals(110, copied.what);
        assertEquals(1, ((MsgObj) copied.obj).getResultCode());
        assertTrue(new File(backup, "Docs/a.txt").isFile() && new File(backup, "Docs/b.txt").isFile());
        assertTrue(new File(docs, "a.txt").isFile());

        // Moving a single file with argument "1" gives two replies, and the file leaves Docs.
        assertEquals(1, ((MsgObj) ask(14, "tok", target, "1", 2, item(server.id(new File(docs, "a.txt")), "a.txt")).obj)
                .getResultCode());
        assertFalse(new File(docs, "a.txt").exists());
        assertTrue(new File(backup, "a.txt").isFile());
    }

    @Test
    public void searchFindsNamesInEveryFolder() throws Exception {
        File docs = folder.newFolder("Docs");
        Files.write(new File(docs, "report.txt").toPath(), "x".getBytes());
        Files.write(folder.newFile("Report 2.txt").toPath(), "x".getBytes());
        folder.newFile("other.txt");
        folder.newFile("R&D plan.txt");

        Message search = ask(20, "tok", null, "report");
        MsgObj found = (MsgObj) search.obj;
        assertEquals(115, search.what);
        assertEquals(1, found.getResultCode());
        // Matching ignores case and reaches subfolders; natural sort puts "Report 2.txt" before
        // "report.txt".
        assertEquals(Arrays.asList("Report 2.txt", "report.txt"), names(found));
        // The "&" in the query reaches the server intact, so only "R&D plan.txt" matches.
        assertEquals(Arrays.asList("R&D plan.txt"), names((MsgObj) ask(20, "tok", null, "r&d").obj));
    }

    @Test
    public void mediaSearchGivesHitsTheirParentFolderAndItsTimes() throws Exception {
        File music = folder.newFolder("Music");
        File song = new File(music, "song.flac");
        Files.write(song.toPath(), "x".getBytes());
        song.setLastModified(1600000000000L);
        // The folder's time is set last, because writing song.flac into it changed it; the hit
        // must carry the folder's 1500000000000, not the song's 1600000000000.
        music.setLastModified(1500000000000L);

        Message media = ask(24, "tok", null, "101");
        FileObj hit = ((MsgObj) media.obj).getFileObjs()[0];
        assertEquals(119, media.what);
        assertEquals("song.flac", hit.getFileName());
        assertEquals("Music", hit.getParentName());
        assertEquals(1500000000000L, hit.getParentLastModifyTime());
        // a type that is no number is a bad request (5)
        assertEquals(5, ((MsgObj) ask(24, "tok", null, "music").obj).getErrorCode());
    }

    @Test
    public void unknownTokenAndMissingItemAreMappedErrors() throws Exception {
        // The server refuses the token "other": result -1, error 2.
        MsgObj refused = (MsgObj) ask(8, "other", item("root", ""), null).obj;
        assertEquals(-1, refused.getResultCode());
        assertEquals(2, refused.getErrorCode());
        // Request 28 with the same token succeeds (result 1) and sets tokenInvalidate on the
        // storage object.
        MsgObj checked = (MsgObj) ask(28, "other", null, null).obj;
        assertEquals(1, checked.getResultCode());
        assertEquals(true, field(checked.getStorageObj(), "tokenInvalidate"));

        // An id the server does not know gives error 201.
        MsgObj missing = (MsgObj) ask(10, "tok", item("file.L2dvbmU", "gone"), null).obj;
        assertEquals(201, missing.getErrorCode());
    }
}
