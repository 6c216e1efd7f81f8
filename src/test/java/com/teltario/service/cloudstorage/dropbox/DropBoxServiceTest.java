/*
 * Starts a Dropbox API stub over a temporary folder, binds the cloud-storage service through
 * Robolectric and talks to it through Messengers, as a client would. Each request is a MsgObj of
 * storage type 3 whose credential is a JSON string with key and secret. Replies land in a list
 * filled by the client's main-looper handler. ask sends a request, pumps the main looper until
 * enough replies came, then takes the last one and clears the list. The tests compare reply codes,
 * result codes and file details with the files in the stub's folder.
 */
package com.teltario.service.cloudstorage.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.teltario.service.cloudstorage.CloudStorageService;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The cloud-storage service, bound through its intent, hands a client's Dropbox requests (type 3)
 * to the Dropbox handler, which answers them from the Dropbox API server's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DropBoxServiceTest {
    /**
     * Filled only by the client handler on the main looper, and emptied by ask after each
     * exchange, so every ask sees just its own replies.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The delivered message is recycled after handleMessage returns, so a copy is kept.
            replies.add(Message.obtain(msg));
        }
    });

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DropboxApiServer server;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        // The stub serves the temporary folder's root as the Dropbox root. Requests with key "tok"
        // and secret "sec" succeed, while key "other" is refused in the second test.
        server = new DropboxApiServer(folder.getRoot(), "tok", "sec");
        System.setProperty("dropbox.api.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        // create() runs the service's onCreate, and the binder from onBind is wrapped in a
        // Messenger, so the test's sends reach the service's handler.
        service = new Messenger(Robolectric.buildService(CloudStorageService.class, intent).create().get().onBind(intent));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MsgObj request(String key, String secret, FileObj... files) {
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(3, "user",
                "{\"ASUS_DROPBOX_TOKEN_KEY\":\"" + key + "\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"" + secret + "\"}"));
        msg.setFileObjs(files);
        // The request carries the files as an array and also carries the first one (null when
        // none) as its single file.
        msg.setFileObj(files.length == 0 ? null : files[0]);
        return msg;
    }

    private Message ask(int what, MsgObj msg) throws Exception {
        return ask(what, msg, 1);
    }

    /** Sends a client's request to the service and gives its last reply, once count replies came. */
    private Message ask(int what, MsgObj msg, int count) throws Exception {
        Message request = Message.obtain(null, what, msg);
        request.replyTo = client;
        service.send(request);
        // The deadline is ten seconds. idle runs the main looper's queued replies, and the sleep
        // gives the service's other threads time. If fewer than count replies came, replies.get
        // throws and the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // With count 2, as in copy and move, the first reply is progress and the second is the
        // result that is returned.
        Message last = replies.get(count - 1);
        replies.clear();
        return last;
    }

    private static List<String> names(MsgObj page) {
        List<String> names = new ArrayList<>();
        for (FileObj f : page.getFileObjs()) {
            // A directory gets a trailing "/", and every entry gets its full path, for example
            // "Old/ in /Docs/Old". Sorting removes any dependence on the server's listing order.
            names.add(f.getFileName() + (f.getIsDirectory() ? "/" : "") + " in " + f.getFullPath());
        }
        names.sort(null);
        return names;
    }

    @Test
    public void listsAFolderShowsItsFilesAndCreatesOne() throws Exception {
        File docs = folder.newFolder("Docs");
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());
        new File(docs, "Old").mkdir();

        // Request 8 for folder "Docs" under "/" is answered with 104, result 1 and a final page
        // holding both entries.
        Message listed = ask(8, request("tok", "sec", new FileObj("Docs", "/", true, 0, 0, "DWR", false)));
        MsgObj page = (MsgObj) listed.obj;
        assertEquals(104, listed.what);
        assertEquals(1, page.getResultCode());
        assertTrue(page.isEndPage());
        assertEquals(Arrays.asList("Old/ in /Docs/Old", "a.txt in /Docs/a.txt"), names(page));

        Message info = ask(10, request("tok", "sec", new FileObj("a.txt", "/Docs/", false, 0, 0, "-WR", false)));
        assertEquals(106, info.what);
        // Request 10 gives the file's details. A size of 5.0 matches the five bytes of "hello",
        // and the parent name comes from the path "/Docs/".
        assertEquals(5.0, ((MsgObj) info.obj).getFileObj().getFileSize(), 0);
        assertEquals("Docs", ((MsgObj) info.obj).getFileObj().getParentName());

        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(docs, "pic.png"));
        MsgObj thumbnail = request("tok", "sec", new FileObj("pic.png", "/Docs/", false, 0, 0, "-WR", false));
        thumbnail.setArgument("ICON_128x128");
        // A 300 by 200 PNG asked for with ICON_128x128 comes back 128 pixels wide, and the reply
        // is 107.
        Message thumb = ask(11, thumbnail);
        assertEquals(107, thumb.what);
        assertEquals(128, ((MsgObj) thumb.obj).getFileObj().getThumbnail().getWidth());

        // The parent path here has no trailing slash, yet the created folder's full path is
        // "/Docs/New", and the directory exists on disk afterwards.
        Message created = ask(16, request("tok", "sec", new FileObj("New", "/Docs", true, 0, 0, "DWR", false)));
        assertEquals(111, created.what);
        assertEquals(1, ((MsgObj) created.obj).getResultCode());
        assertEquals("/Docs/New", ((MsgObj) created.obj).getFileObjs()[0].getFullPath());
        assertTrue(new File(docs, "New").isDirectory());
    }

    @Test
    public void unlinkedTokenAndMissingFolderAreMappedErrors() throws Exception {
        Message refused = ask(8, request("other", "sec", new FileObj("", "/", true, 0, 0, "DWR", false)));
        assertEquals(-1, ((MsgObj) refused.obj).getResultCode());
        // With an unknown key, the listing fails with result -1 and error code 2.
        assertEquals(2, ((MsgObj) refused.obj).getErrorCode());

        // the token check (28) answers that the token was refused
        MsgObj checked = (MsgObj) ask(28, request("other", "sec")).obj;
        assertEquals(1, checked.getResultCode());
        // tokenInvalidate has no accessor, so it is read by reflection from the reply's storage
        // object.
        Field invalid = MsgObj.StorageObj.class.getDeclaredField("tokenInvalidate");
        invalid.setAccessible(true);
        assertEquals(true, invalid.get(checked.getStorageObj()));

        Message missing = ask(8, request("tok", "sec", new FileObj("Gone", "/", true, 0, 0, "DWR", false)));
        // A folder absent from the stub maps to error code 201.
        assertEquals(201, ((MsgObj) missing.obj).getErrorCode());

        // a media search (24) for a type that is no number is a bad request (5)
        MsgObj media = request("tok", "sec");
        media.setArgument("music");
        assertEquals(5, ((MsgObj) ask(24, media).obj).getErrorCode());
    }

    @Test
    public void copiesMovesRenamesFindsAndDeletesAndReportsTheUsage() throws Exception {
        File docs = folder.newFolder("Docs");
        File backup = folder.newFolder("Backup");
        Files.write(new File(docs, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(docs, "b.txt").toPath(), "b".getBytes());
        FileObj dest = new FileObj("Backup", "/", true, 0, 0, "DWR", false);

        // argument "0" copies and "1" moves: a progress reply, then the result
        MsgObj copy = request("tok", "sec", new FileObj("a.txt", "/Docs/", false, 1, 0, "-WR", false));
        // setFileObj replaces the first file with the destination "Backup", so the array holds the
        // source and the single file holds the target.
        copy.setFileObj(dest);
        copy.setArgument("0");
        // Two replies are awaited, the progress and the result.
        assertEquals(1, ((MsgObj) ask(14, copy, 2).obj).getResultCode());
        MsgObj move = request("tok", "sec", new FileObj("b.txt", "/Docs/", false, 1, 0, "-WR", false));
        move.setFileObj(dest);
        move.setArgument("1");
        assertEquals(1, ((MsgObj) ask(14, move, 2).obj).getResultCode());
        // After a copy the source remains; after a move only the destination copy exists.
        assertTrue(new File(docs, "a.txt").exists() && new File(backup, "a.txt").exists());
        assertTrue(!new File(docs, "b.txt").exists() && new File(backup, "b.txt").exists());

        MsgObj rename = request("tok", "sec", new FileObj("c.txt", "/Backup/", false, 0, 0, "-WR", false));
        // For a rename, the array carries the new name "c.txt" and the single file carries the
        // existing "b.txt".
        rename.setFileObj(new FileObj("b.txt", "/Backup/", false, 1, 0, "-WR", false));
        assertEquals(1, ((MsgObj) ask(18, rename).obj).getResultCode());
        assertTrue(new File(backup, "c.txt").exists());

        MsgObj search = request("tok", "sec", new FileObj("", "/", true, 0, 0, "DWR", false));
        search.setArgument("a.t");
        // Searching "a.t" from the root finds "a.txt" both in Docs and in Backup, where it was
        // copied, and the reply is 115.
        Message found = ask(20, search);
        assertEquals(115, found.what);
        assertEquals(Arrays.asList("a.txt in /Backup/a.txt", "a.txt in /Docs/a.txt"), names((MsgObj) found.obj));

        assertEquals(1, ((MsgObj) ask(17, request("tok", "sec", new FileObj("Docs", "/", true, 0, 0, "DWR", false))).obj).getResultCode());
        // Request 17 removes the whole "Docs" folder, contents included.
        assertTrue(!docs.exists());

        // Request 19 reports the account usage, answered with 103 and result 1.
        Message usage = ask(19, request("tok", "sec"));
        assertEquals(103, usage.what);
        assertEquals(1, ((MsgObj) usage.obj).getResultCode());
    }
}
