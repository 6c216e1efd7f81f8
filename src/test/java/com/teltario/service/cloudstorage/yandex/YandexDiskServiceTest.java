/*
 * Robolectric tests that bind the cloud-storage service and send it Yandex Disk requests (storage
 * type 9) whose token JSON the stub WebDavServer checks against "secret". The server serves a
 * temporary folder, and requests name files by full path. request sends one message and waits on
 * the main looper for its replies. The reply list is never cleared, so each call finds its answer
 * by index from the current size, and a test can still read earlier replies after the call.
 */
package com.teltario.service.cloudstorage.yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.teltario.stub.WebDavServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The cloud-storage service, bound through its intent, hands a client's Yandex Disk requests
 * (type 9) to the Yandex Disk handler, which answers them from a local WebDAV server.
 */
@RunWith(RobolectricTestRunner.class)
public class YandexDiskServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Grows for the whole test; request uses its current size to find the position of the next
     * answer.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });
    private WebDavServer server;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        server = new WebDavServer(folder.getRoot(), "secret");
        // Cleared in tearDown; set before the service is bound in the line below.
        System.setProperty("yandex.webdav.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        service = new Messenger(Robolectric.buildService(CloudStorageService.class, intent).create().get().onBind(intent));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("yandex.webdav.server");
    }

    private Message request(int what, String token, MsgObj.FileObj fileObj, MsgObj.FileObj[] fileObjs)
            throws Exception {
        return request(what, token, fileObj, fileObjs, null, 1);
    }

    /** Sends the client's request to the service and returns the last of the given number of replies. */
    private Message request(int what, String token, MsgObj.FileObj fileObj, MsgObj.FileObj[] fileObjs,
            String argument, int count) throws Exception {
        // The token JSON has a single field, so a token other than "secret" is one the stub
        // refuses.
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(9, "user", "{\"token\":\"" + token + "\"}"));
        msgObj.setFileObj(fileObj);
        msgObj.setFileObjs(fileObjs);
        msgObj.setArgument(argument);
        Message msg = Message.obtain(null, what, msgObj);
        msg.replyTo = client;
        // The index the count-th new reply will take: with 3 replies already stored and count 2 it
        // is 4, and the loop waits until the size exceeds 4.
        int before = replies.size() + count - 1;
        service.send(msg);
        long end = System.currentTimeMillis() + 10000;
        while (replies.size() <= before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the ten seconds pass without enough replies, this get throws
        // IndexOutOfBoundsException.
        return replies.get(before);
    }

    private static MsgObj.FileObj path(String fullPath) {
        // Only the full path is set; the name and parent are null and the directory flag is set
        // even for files.
        MsgObj.FileObj fileObj = new MsgObj.FileObj(null, null, true, 0, 0, "DWR", false);
        fileObj.setFullPath(fullPath);
        return fileObj;
    }

    @Test
    public void listsAFolderShowsItsFilesAndCreatesOneInIt() throws Exception {
        File docs = new File(folder.getRoot(), "Docs");
        new File(docs, "sub").mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());

        Message list = request(8, "secret", path("/Docs"), null);
        MsgObj page = (MsgObj) list.obj;
        assertEquals(104, list.what);
        assertEquals(1, page.getResultCode());
        assertTrue(page.isEndPage());
        assertEquals(2, page.getFileObjs().length);
        // The order is checked by index: the file a.txt comes first, then the folder sub.
        assertEquals("a.txt", page.getFileObjs()[0].getFileName());
        // "hello" is 5 bytes.
        assertEquals(5.0, page.getFileObjs()[0].getFileSize(), 0);
        assertFalse(page.getFileObjs()[0].getIsDirectory());
        assertEquals("sub", page.getFileObjs()[1].getFileName());
        assertTrue(page.getFileObjs()[1].getIsDirectory());
        assertEquals("/Docs/sub", page.getFileObjs()[1].getFullPath());

        Message info = request(10, "secret", path("/Docs/a.txt"), null);
        // The information reply carries the file in the file obj path, with parent path "/Docs/".
        MsgObj.FileObj file = ((MsgObj) info.obj).getFileObjPath();
        assertEquals(106, info.what);
        assertEquals("a.txt", file.getFileName());
        assertEquals("/Docs/", file.getParentPath());
        assertEquals(5.0, file.getFileSize(), 0);

        // a preview of the asked size ("<width>x<height>"), the picture's sides kept in proportion
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(docs, "pic.png"));
        Message thumb = request(11, "secret", path("/Docs/pic.png"), null, "60x60", 1);
        assertEquals(107, thumb.what);
        assertEquals(1, ((MsgObj) thumb.obj).getResultCode());
        assertEquals(60, ((MsgObj) thumb.obj).getFileObj().getThumbnail().getWidth());
        // 300x200 fitted into 60x60: the width limits it to 60, and the height becomes 200 * 60 /
        // 300 = 40.
        assertEquals(40, ((MsgObj) thumb.obj).getFileObj().getThumbnail().getHeight());

        // For create, the new folder's path goes in the file list and the single file obj is null.
        Message created = request(16, "secret", null, new MsgObj.FileObj[] {path("/Docs/new")});
        assertEquals(111, created.what);
        assertEquals(1, ((MsgObj) created.obj).getResultCode());
        assertTrue(new File(docs, "new").isDirectory());

        // the folder exists now: the server's 405 is reported as error 105
        Message again = request(16, "secret", null, new MsgObj.FileObj[] {path("/Docs/new")});
        assertEquals(-1, ((MsgObj) again.obj).getResultCode());
        assertEquals(105, ((MsgObj) again.obj).getErrorCode());
    }

    @Test
    public void refusedTokenAnswersErrorTwoForThePageItReached() throws Exception {
        new File(folder.getRoot(), "Docs").mkdirs();

        MsgObj answer = (MsgObj) request(8, "expired", path("/Docs"), null).obj;

        assertEquals(-1, answer.getResultCode());
        assertEquals(2, answer.getErrorCode());
        // The failure is reported for page 1, the first page the listing asked for.
        assertEquals(1, answer.getPageNum());
    }

    @Test
    public void movesRenamesAndDeletesFilesAndReportsTheUsage() throws Exception {
        File docs = new File(folder.getRoot(), "Docs");
        docs.mkdirs();
        new File(folder.getRoot(), "Old").mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());

        // move (argument "1"): a progress reply (result 2), then the final one
        MsgObj.FileObj file = path("/Docs/a.txt");
        file.setFileName("a.txt");
        // The target folder is the destination, the file list holds the source, and argument "1"
        // asks for a move.
        Message moved = request(14, "secret", path("/Old"), new MsgObj.FileObj[] {file}, "1", 2);
        // Replies are never cleared, so the progress reply sits just before the final one.
        assertEquals(2, ((MsgObj) replies.get(replies.size() - 2).obj).getResultCode());
        assertEquals(1, ((MsgObj) moved.obj).getResultCode());
        assertTrue(new File(folder.getRoot(), "Old/a.txt").isFile());
        assertFalse(new File(docs, "a.txt").exists());

        // For rename, the single file obj is the existing file by full path, and the new name is
        // the first entry of the file list.
        MsgObj.FileObj source = new MsgObj.FileObj("a.txt", "/Old/", false, 5, 0, "-WR", false);
        source.setFullPath("/Old/a.txt");
        MsgObj.FileObj name = new MsgObj.FileObj("b.txt", null, false, 0, 0, "-WR", false);
        assertEquals(1, ((MsgObj) request(18, "secret", source, new MsgObj.FileObj[] {name}).obj).getResultCode());
        assertTrue(new File(folder.getRoot(), "Old/b.txt").isFile());

        Message usage = request(19, "secret", null, null);
        assertEquals(103, usage.what);
        assertEquals(1, ((MsgObj) usage.obj).getResultCode());

        // Deleting /Old also removes the b.txt inside it.
        assertEquals(1, ((MsgObj) request(17, "secret", null, new MsgObj.FileObj[] {path("/Old")}).obj).getResultCode());
        assertFalse(new File(folder.getRoot(), "Old").exists());

        // the handler offers no search: error 1, the server not asked
        Message search = request(20, "secret", path("/"), null, "b", 1);
        assertEquals(115, search.what);
        assertEquals(1, ((MsgObj) search.obj).getErrorCode());
    }
}
