package com.teltario.service.cloudstorage.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Dropbox handler (type 3) answers Messenger requests from the Dropbox API server's folder. */
@RunWith(RobolectricTestRunner.class)
public class DropBoxServiceTest {
    /** The handler is one per process and keeps the first reply handler it is given. */
    private static final List<Message> replies = new ArrayList<>();
    private static final Handler replyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    };

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DropboxApiServer server;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        server = new DropboxApiServer(folder.getRoot(), "tok", "sec");
        System.setProperty("dropbox.api.server", server.url());
        replies.clear();
        service = new Messenger(DropBoxService.getInstance(RuntimeEnvironment.getApplication(),
                replyHandler, Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MsgObj request(String key, String secret, FileObj... files) {
        MsgObj msg = new MsgObj(new MsgObj.StorageObj(3, "user",
                "{\"ASUS_DROPBOX_TOKEN_KEY\":\"" + key + "\",\"ASUS_DROPBOX_TOKEN_SECRET\":\"" + secret + "\"}"));
        msg.setFileObjs(files);
        msg.setFileObj(files[0]);
        return msg;
    }

    private Message ask(int what, MsgObj msg) throws Exception {
        return ask(what, msg, 1);
    }

    /** Sends a request and gives its last reply, once count replies came. */
    private Message ask(int what, MsgObj msg, int count) throws Exception {
        service.send(Message.obtain(null, what, msg));
        long end = System.currentTimeMillis() + 10000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Message last = replies.get(count - 1);
        replies.clear();
        return last;
    }

    @Test
    public void listsAFolderAndCreatesOne() throws Exception {
        File docs = folder.newFolder("Docs");
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());
        new File(docs, "Old").mkdir();

        Message listed = ask(6, request("tok", "sec", new FileObj("Docs", "/", true, 0, 0, "DWR", false)));
        MsgObj page = (MsgObj) listed.obj;
        assertEquals(104, listed.what);
        assertEquals(1, page.getResultCode());
        assertTrue(page.isEndPage());
        List<String> names = new ArrayList<>();
        for (FileObj f : page.getFileObjs()) {
            names.add(f.getFileName() + (f.getIsDirectory() ? "/" : "") + " in " + f.getFullPath());
        }
        names.sort(null);
        assertEquals(Arrays.asList("Old/ in /Docs/Old", "a.txt in /Docs/a.txt"), names);

        Message created = ask(14, request("tok", "sec", new FileObj("New", "/Docs", true, 0, 0, "DWR", false)));
        assertEquals(111, created.what);
        assertEquals(1, ((MsgObj) created.obj).getResultCode());
        assertEquals("/Docs/New", ((MsgObj) created.obj).getFileObjs()[0].getFullPath());
        assertTrue(new File(docs, "New").isDirectory());
    }

    @Test
    public void unlinkedTokenAndMissingFolderAreMappedErrors() throws Exception {
        Message refused = ask(6, request("other", "sec", new FileObj("", "/", true, 0, 0, "DWR", false)));
        assertEquals(-1, ((MsgObj) refused.obj).getResultCode());
        assertEquals(2, ((MsgObj) refused.obj).getErrorCode());

        Message missing = ask(6, request("tok", "sec", new FileObj("Gone", "/", true, 0, 0, "DWR", false)));
        assertEquals(201, ((MsgObj) missing.obj).getErrorCode());
    }

    @Test
    public void argumentOneMovesAndZeroCopies() throws Exception {
        File docs = folder.newFolder("Docs");
        File backup = folder.newFolder("Backup");
        Files.write(new File(docs, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(docs, "b.txt").toPath(), "b".getBytes());
        FileObj dest = new FileObj("Backup", "/", true, 0, 0, "DWR", false);

        MsgObj copy = request("tok", "sec", new FileObj("a.txt", "/Docs/", false, 1, 0, "-WR", false));
        copy.setFileObj(dest);
        copy.setArgument("0");
        assertEquals(1, ((MsgObj) ask(12, copy, 2).obj).getResultCode());
        MsgObj move = request("tok", "sec", new FileObj("b.txt", "/Docs/", false, 1, 0, "-WR", false));
        move.setFileObj(dest);
        move.setArgument("1");
        assertEquals(1, ((MsgObj) ask(12, move, 2).obj).getResultCode());

        assertTrue(new File(docs, "a.txt").exists() && new File(backup, "a.txt").exists());
        assertTrue(!new File(docs, "b.txt").exists() && new File(backup, "b.txt").exists());
    }
}
